// Stand-in for a server's world: only a name.
package standin;

import org.bukkit.World;

public class StandInWorld implements World {

    private final String name;

    public StandInWorld(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}

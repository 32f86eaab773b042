// Stand-in for bStats' Metrics class, which a plugin shades into its jar: on a timer it collects the
// values of the custom charts and POSTs them as JSON to bStats. The first send is after 5 minutes,
// or after the seconds in the system property standin.bstats.delay.
package com.github.galromex.playtimerewards.web;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.bukkit.plugin.java.JavaPlugin;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Metrics {

    private static final String URL = "https://bstats.org/submitData/bukkit";

    private final JavaPlugin plugin;
    private final List<SimplePie> charts = new ArrayList<>();

    public Metrics(JavaPlugin plugin) {
        this.plugin = plugin;
        final Timer timer = new Timer("bStats-Metrics", true);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (!plugin.isEnabled()) {
                    timer.cancel();
                    return;
                }
                submitData();
            }
        }, Long.getLong("standin.bstats.delay", 300) * 1000, 30 * 60 * 1000);
    }

    public void addCustomChart(SimplePie chart) {
        charts.add(chart);
    }

    @SuppressWarnings("unchecked")
    private void submitData() {
        JSONArray customCharts = new JSONArray();
        for (SimplePie chart : charts) {
            JSONObject value = new JSONObject();
            value.put("value", chart.getValue());
            JSONObject json = new JSONObject();
            json.put("chartId", chart.chartId);
            json.put("data", value);
            customCharts.add(json);
        }
        // Unlike bStats, the body is only the plugin name and charts, sent uncompressed, with no
        // server data or bStats config check.
        JSONObject data = new JSONObject();
        data.put("pluginName", plugin.getName());
        data.put("customCharts", customCharts);
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(URL).openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.addRequestProperty("Content-Type", "application/json");
            try (OutputStream out = con.getOutputStream()) {
                out.write(data.toJSONString().getBytes(StandardCharsets.UTF_8));
            }
            con.getResponseCode();
        } catch (IOException e) {
            System.err.println("Could not submit plugin stats of " + plugin.getName() + ": " + e);
        }
    }

    public abstract static class SimplePie {

        private final String chartId;

        public SimplePie(String chartId) {
            this.chartId = chartId;
        }

        public abstract String getValue();
    }
}

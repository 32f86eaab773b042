/*
 * Runs queued CodeExec tasks through the Bukkit scheduler with a cap on how many run at once.
 * addTaskOrder queues a task and an optional callback, and startNewProcess takes one free slot and
 * hands the next task to process. process runs it on the main thread or asynchronously, depending
 * on getSync. When a task ends, its result is passed to the callback, and the freed slot starts
 * the next queued task.
 */
package com.github.galromex.playtimerewards.main;

import com.github.galromex.playtimerewards.utils.CodeExec;

import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class TaskManager {

	private Queue<CodeExec> tasks = new LinkedList<CodeExec>();
	/**
	 * Maps a task to its callback; queuing the same task again with another callback replaces the
	 * first.
	 */
	private Map<CodeExec, CodeExec> taskDoneContainer = new ConcurrentHashMap<CodeExec, CodeExec>();
	private JavaPlugin mainInstance;
	/**
	 * Counts free slots rather than holding a fixed limit: it is decremented when a task starts
	 * and incremented when it finishes.
	 */
	private int maxParallelTasks = 2;
	private boolean allowWork = true;
	
	public TaskManager(JavaPlugin main) {
		this.mainInstance = main;
	}
	
	public TaskManager(JavaPlugin main, int maxParallelTasks) {
		this.mainInstance = main;
		this.maxParallelTasks = maxParallelTasks;
	}
	
	public void addTaskOrder(CodeExec codeToExecute) {
		this.addTaskOrder(codeToExecute, null);
	}
	
	public synchronized void addTaskOrder(CodeExec codeToExecute, CodeExec returnCode) {
		this.tasks.add(codeToExecute);
		if (returnCode != null) {
			this.taskDoneContainer.put(codeToExecute, returnCode);
		}
		this.startNewProcess();
	}
	
	private synchronized void startNewProcess() {
		// Does nothing while work is paused, when the queue is empty or every slot is taken; tasks
		// queued meanwhile start when setWorkStatus(true) resumes. Tasks are added and finish on
		// several threads, so the queue and the slot counter are only touched while holding this
		// TaskManager.
		if (!this.allowWork || this.tasks.size() == 0 || this.maxParallelTasks == 0) return;
		this.maxParallelTasks--;
		CodeExec cd = this.tasks.poll();
		this.process(cd);
	}
	
	private void process(CodeExec cd) {
		BukkitRunnable br = new BukkitRunnable() {
			@Override
			public void run() {
				done(cd.execCode());
			}
			
			// The callback runs on the same thread as the task and before the slot is released, so
			// a slow callback delays the next task.
			private void done(Object args) {
				this.cancel();
				if (taskDoneContainer.containsKey(cd) ) {
					taskDoneContainer.get(cd).setParam(args).execCode();
					taskDoneContainer.remove(cd);
				}
				synchronized (TaskManager.this) {
					maxParallelTasks++;
					startNewProcess();
				}
			}
		};
		if (cd.getSync()) {
			br.runTask(this.mainInstance);
		} else {
			br.runTaskAsynchronously(this.mainInstance);
		}
	}
	
	/**
	 * Pausing only stops new starts; tasks already running finish and still release their slots.
	 */
	public synchronized void setWorkStatus(boolean allowWork) {
		this.allowWork = allowWork;
		if(this.allowWork && this.maxParallelTasks > 0) {
			this.startNewProcess();
		}
	}
	
	public boolean getWorkStatus() {
		return this.allowWork;
	}
	
}

/*
 * Tracks progress toward a goal count plus a flagged mark, and reports completion as a fraction
 * capped at 1.
 */
package ca.garribex.fmstudyguide;

public class TopicProgress {

	private String title = null;
	private int progress = 0;
	private int goal = 0;
	private boolean flagged = false;
	
	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}
	
	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}

	public int getGoal() {
		return goal;
	}
	
	public void setGoal(int goal) {
		this.goal = goal;
	}

	public String getTitle() {
		return(title);
	}
	
	public boolean isFlagged() {
		return(flagged);
	}
	
	public boolean isComplete() {
		return(progress >= goal);
	}

	public float getCompletion() {
		// For progress 3 and goal 4 this gives 0.75; progress at or above the goal gives 1.
		return(isComplete() ? 1 : (float)progress / goal);
	}
}

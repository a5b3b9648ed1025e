/*
 * Holds one numbered topic's title, its total and its study status, where Completed and Flagged
 * exclude each other. Each status toggle saves all topics through AppData right away.
 */
package ca.garribex.fmstudyguide;

public class Topic {

    public enum Status {
        Normal(0), Completed(1), Flagged(2);

        private final byte value;

        Status(int v) {
            this.value = (byte) v;
        }

        public int getValue() {
            return value;
        }

        /**
         * Any byte that matches no status, such as 5, maps to Normal instead of failing.
         */
        public static Status fromValue(byte v) {
            for (Status status : Status.values()) {
                if (status.getValue() == v) {
                    return status;
                }
            }

            return Normal;
        }
    }

    private int number = 0;
    private int total = 0;
    private String title = null;
    private Status status = Status.Normal;

    public Topic(String title, Status status, int number, int total) {
        this.title = title;
        this.status = status;
        this.number = number;
        this.total = total;
    }

    public int getTotal() {
        return(total);
    }

    public int getNumber() {
        return(number);
    }

    public String getTitle() {
        return(title);
    }

    public Status getStatus() {

        return(status);
    }

    public void toggleCompleted() {
        status = (status == Status.Completed) ? Status.Normal : Status.Completed;
        AppData.getInstance().saveTopics();
    }

    public void toggleFlagged() {
        // Flagging a Completed topic replaces Completed, and flagging it again returns it to
        // Normal, not to Completed.
        status = (status == Status.Flagged) ? Status.Normal : Status.Flagged;
        AppData.getInstance().saveTopics();
    }
}

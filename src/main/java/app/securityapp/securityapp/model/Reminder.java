package app.securityapp.securityapp.model;

/**
 * Daily reminder of a subscription: hour and minute of the day, and how often it repeats.
 */
public class Reminder {
    private boolean active;
    private int hour;
    private int minute;
    private int repeat;

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getRepeat() {
        return repeat;
    }

    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }
}

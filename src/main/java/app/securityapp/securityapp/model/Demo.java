package app.securityapp.securityapp.model;

/**
 * A demo sound: its label and the raw resource that plays it.
 */
public class Demo {
    private String name;
    private int sound;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSound() {
        return sound;
    }

    public void setSound(int sound) {
        this.sound = sound;
    }
}

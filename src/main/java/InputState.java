/*
 * Keys recorded since the last clear, by key id: 0 left soft key, 1 right soft key, 2 fire,
 * 3 up, 4 down, 5 left, 6 right.
 */
public class InputState {
    private boolean[] keys = new boolean[7];

    public synchronized void record(int key, int value) {
        keys[key] = value != 0;
    }

    public boolean isPressed(int key) {
        return keys[key];
    }

    public boolean hasPending() {
        return false;
    }

    public void clear() {
        for (int i = 0; i < keys.length; i++) {
            keys[i] = false;
        }
    }
}

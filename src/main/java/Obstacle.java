// A scrolling object of the hill: the canvas moves it by its x and y.
public final class Obstacle {

    public int x, y;

    public Obstacle(int x, int y, int width, int height, boolean active) {
        this.x = x;
        this.y = y;
    }
}

/**
 * A touch hit box: a rectangle of the screen and the id that a tap inside it reports.
 */
final class MenuWidget {

    int x, y, w, h;
    int id;

    MenuWidget(int x, int y, int w, int h, int id) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.id = id;
    }

    /**
     * The box is half-open: x + w and y + h lie outside, so touching widgets never both claim a
     * tap.
     */
    boolean contains(int px, int py) {
        return px >= x && px < x + w && py >= y && py < y + h;
    }
}

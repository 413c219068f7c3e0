package se.jalnelia.bolltest;

/** What the window cutting needs of a frame: its size and its samples. */
final class WindowModel {

    /** One YUV frame; chroma is read at the pixel's own position. */
    interface Frame {
        int width();
        int height();
        int y(int x, int row);
        int u(int x, int row);
        int v(int x, int row);
    }

    private WindowModel() {}
}

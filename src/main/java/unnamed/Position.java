package unnamed;

/**
 * A point or a velocity in fixed point (10 fractional bits).
 */
public final class Position
{
    public int x;
    public int y;

    public Position() {}

    public Position(Position p) { copyFrom(p); }

    public void set(int x,int y) { this.x=x; this.y=y; }

    public void add(Position p) { translate(p.x,p.y); }

    public void translate(int dx,int dy) { x+=dx; y+=dy; }

    public void copyFrom(Position p) { set(p.x,p.y); }
}

package unnamed;

/**
 * Integer helpers shared by the events.
 */
public final class Easing
{
    public static int abs(int v) { return v<0?-v:v; }

    public static int clamp(int v,int lo,int hi)
    {
        if(v<lo)return lo;
        if(v>hi)return hi;
        return v;
    }

    /**
     * The lowest set bit of mask above bit i, or -1 when there is none; i of -1 starts at bit 0.
     */
    public static int nextBit(int i,int mask)
    {
        for(int b=i+1;b<32;b++){if((mask&(1<<b))!=0)return b;}
        return -1;
    }

    public static boolean periodElapsed(int n,int period) { return n%period==0; }

    /**
     * Blends each RGB channel: ratio 0 gives c1 and 1024 gives c2.
     */
    public static int lerpColor(int c1,int c2,int ratio)
    {
        int color=0;
        for(int shift=0;shift<24;shift+=8)
        {
            int a=(c1>>shift)&0xff,b=(c2>>shift)&0xff;
            color|=(a+(((b-a)*ratio)>>10))<<shift;
        }
        return color;
    }
}

/*
 * Loads the game's resources from the JAR on first use and keeps them: images and strips are
 * cached per id, and the frame-count, text and table files are each parsed once into a Hashtable
 * keyed by Integer id. Missing or unreadable files and absent texts or table cells raise
 * IllegalArgumentException, so callers need no checked-exception handling.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The game's data: images (/img/ID.png), animation strips (/anim/ID.png, frame counts in
 * /anims.txt), numbered tables (/tables.txt), texts (/texts.txt) and sounds (/snd/ID.wav).
 */
public final class Resources
{
    /**
     * Filled by load on first request; only images can be dropped again, by unload.
     */
    private static Hashtable images=new Hashtable();
    private static Hashtable strips=new Hashtable();
    /**
     * null until first use; each then holds one parsed file for the rest of the run.
     */
    private static Hashtable tables;
    private static Hashtable texts;
    private static Hashtable frameCounts;

    public static Image getImage(int id) { return load(images,"/img/",id); }

    public static void load(int id) { getImage(id); }

    /**
     * The next getImage for this id reads the file again.
     */
    public static void unload(int id) { images.remove(new Integer(id)); }

    public static int imageWidth(int id) { return getImage(id).getWidth(); }

    public static int imageHeight(int id) { return getImage(id).getHeight(); }

    /**
     * The strip of animation anim: its frames stand side by side.
     */
    public static Image getStrip(int anim) { return load(strips,"/anim/",anim); }

    public static int frameCount(int anim)
    {
        if(frameCounts==null){frameCounts=readNumbered("/anims.txt");}
        String count=(String)frameCounts.get(new Integer(anim));
        // An animation absent from /anims.txt counts as one frame; spaces around the count are
        // ignored.
        return count==null?1:Integer.parseInt(count.trim());
    }

    public static int tableValue(int t,int row,int col)
    {
        if(tables==null){tables=readTables();}
        int[][] table=(int[][])tables.get(new Integer(t));
        if(table==null||row<0||row>=table.length||col<0||col>=table[row].length)
        {
            throw new IllegalArgumentException("table "+t+" has no value at "+row+","+col);
        }
        return table[row][col];
    }

    public static int getTableEntry(int t,int i) { return tableValue(t,0,i); }

    public static String getText(int id)
    {
        if(texts==null){texts=readNumbered("/texts.txt");}
        String text=(String)texts.get(new Integer(id));
        if(text==null){throw new IllegalArgumentException("no text "+id);}
        return text;
    }

    public static InputStream getSound(int id) { return open("/snd/"+id+".wav"); }

    private static Image load(Hashtable cache,String folder,int id)
    {
        Integer key=new Integer(id);
        Image img=(Image)cache.get(key);
        if(img==null)
        {
            String name=folder+id+".png";
            // A decoding IOException becomes an IllegalArgumentException with the path; nothing is
            // cached then, so the next request tries again.
            try{img=Image.createImage(open(name));}
            catch(IOException e){throw new IllegalArgumentException("cannot read "+name);}
            cache.put(key,img);
        }
        return img;
    }

    private static InputStream open(String name)
    {
        InputStream in=Resources.class.getResourceAsStream(name);
        if(in==null){throw new IllegalArgumentException("no resource "+name);}
        return in;
    }

    private static String[] readLines(String name)
    {
        String all;
        InputStream in=open(name);
        try
        {
            byte[] buf=new byte[4096];
            int n;
            ByteArrayOutputStream out=new ByteArrayOutputStream();
            // read returns -1 at the end, which ends the loop; the bytes are decoded as UTF-8 only
            // once all are read.
            while((n=in.read(buf))>0){out.write(buf,0,n);}
            in.close();
            all=new String(out.toByteArray(),"UTF-8");
        }
        catch(IOException e){throw new IllegalArgumentException("cannot read "+name);}
        Vector lines=new Vector();
        int start=0;
        // i runs one past the end so a last line without a newline is kept; a trailing carriage
        // return is removed, and blank lines and lines starting with # are skipped.
        for(int i=0;i<=all.length();i++)
        {
            if(i==all.length()||all.charAt(i)=='\n')
            {
                String line=all.substring(start,i);
                if(line.endsWith("\r")){line=line.substring(0,line.length()-1);}
                if(line.trim().length()>0&&line.charAt(0)!='#'){lines.addElement(line);}
                start=i+1;
            }
        }
        String[] result=new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Lines "ID=value"; a "\n" in a value is a line break.
     */
    private static Hashtable readNumbered(String name)
    {
        Hashtable result=new Hashtable();
        String[] lines=readLines(name);
        for(int i=0;i<lines.length;i++)
        {
            // Only the first '=' splits, so a value may contain '='; the id is trimmed, the value
            // is not. Each backslash followed by n becomes a real line break. A repeated id keeps
            // the later value.
            int eq=lines[i].indexOf('=');
            String value=lines[i].substring(eq+1);
            int nl;
            while((nl=value.indexOf("\\n"))>=0){value=value.substring(0,nl)+"\n"+value.substring(nl+2);}
            result.put(Integer.valueOf(lines[i].substring(0,eq).trim()),value);
        }
        return result;
    }

    /**
     * "table ID ROWSxCOLS" heads each table; its rows follow, values split by spaces.
     */
    private static Hashtable readTables()
    {
        Hashtable result=new Hashtable();
        String[] lines=readLines("/tables.txt");
        int i=0;
        while(i<lines.length)
        {
            // The second word is the id and the third the size, so a head "table 7 2x3" makes
            // table 7 of two rows of three values, read from the next two lines.
            String[] head=split(lines[i++]);
            int x=head[2].indexOf('x');
            int rows=Integer.parseInt(head[2].substring(0,x)),cols=Integer.parseInt(head[2].substring(x+1));
            int[][] table=new int[rows][];
            for(int r=0;r<rows;r++)
            {
                String[] cells=split(lines[i++]);
                if(cells.length!=cols){throw new IllegalArgumentException("table "+head[1]+" row "+r+" has "+cells.length+" values, not "+cols);}
                table[r]=new int[cols];
                for(int c=0;c<cols;c++){table[r][c]=Integer.parseInt(cells[c]);}
            }
            result.put(Integer.valueOf(head[1]),table);
        }
        return result;
    }

    private static String[] split(String line)
    {
        Vector cells=new Vector();
        int start=-1;
        // Runs of spaces count as one separator and leading or trailing spaces give no empty cell:
        // "  1 20  3" splits into 1, 20 and 3. Only the space character separates.
        for(int i=0;i<=line.length();i++)
        {
            boolean space=i==line.length()||line.charAt(i)==' ';
            if(space&&start>=0){cells.addElement(line.substring(start,i));start=-1;}
            else if(!space&&start<0){start=i;}
        }
        String[] result=new String[cells.size()];
        cells.copyInto(result);
        return result;
    }
}

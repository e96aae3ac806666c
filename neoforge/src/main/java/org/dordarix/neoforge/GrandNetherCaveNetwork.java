/*
 * Places a deterministic network of ellipsoidal halls and arched tubes on a grid of 256-block
 * cells, and returns a carve strength between 0 and 1 for any point. Each cell has two altitude
 * layers. A layer holds a main hall, two satellite rooms, tubes to the main halls of the four
 * edge-adjacent cells, and tubes to its satellites; one more tube joins the two layers' main
 * halls. All geometry comes from hashing cell coordinates, so every thread recomputes identical
 * shapes. Per-thread caches keep recent cells' geometry and, per column, a bitmask of the
 * components that can reach it; strengthFromColumn uses that mask to skip the rest.
 */
package org.dordarix.neoforge;

import java.util.Arrays;

/** Deterministic macro cave structure with deliberate layout rules. */
public final class GrandNetherCaveNetwork {
    /**
     * Strength queries return 0 outside MIN_Y..MAX_Y. Main hall centres lie between 186 and 367
     * and their vertical radii reach 40, so main halls stay inside this band.
     */
    public static final int CELL = 256, MIN_Y = 144, MAX_Y = 440;
    private GrandNetherCaveNetwork() {}

    /**
     * Holds both layers' geometry for one cell plus a cache of column masks; initialize reuses one
     * instance for successive cells.
     */
    private static final class CellCache {
        /**
         * The sentinel makes a fresh instance miss the match in initialize, because cells reached
         * from int block coordinates have indices within about ±2^23.
         */
        int gx=Integer.MIN_VALUE, gz=Integer.MIN_VALUE;

        /**
         * Two-way set-associative column cache: 512 slots form 256 buckets of two. columnVictim
         * keeps one bit per bucket that picks which slot to replace when both are live.
         */
        private static final int COLUMN_SLOTS = 512;
        private static final int COLUMN_BUCKETS = COLUMN_SLOTS >>> 1;
        final byte[] columnVictim = new byte[COLUMN_BUCKETS];
        final int[] columnX = new int[COLUMN_SLOTS];
        final int[] columnZ = new int[COLUMN_SLOTS];
        /**
         * A slot is live only while its stored epoch equals epoch. The array starts at 0 and epoch
         * starts at 1, so every slot begins empty.
         */
        final int[] columnEpoch = new int[COLUMN_SLOTS];
        final int[] columnComponents = new int[COLUMN_SLOTS];
        /**
         * One-entry memo of the last column answered, checked before any hashing.
         */
        int lastColumnX, lastColumnZ, lastColumnMask;
        boolean lastColumnValid;
        /**
         * Counts masks built by componentMask. It is never reset, so it accumulates across every
         * cell this instance has held.
         */
        long maskBuilds;
        int epoch = 1;
        // [layer][main,east,west,south,north]
        final Hall[][] halls = new Hall[2][5];
        // [layer][satellite index]
        final Hall[][] satellites = new Hall[2][2];
        // Bend keys are derived from the halls and satellites above.
        final long[][] corridorKeys = new long[2][4];
        final long[][] satelliteKeys = new long[2][2];
        long interlayerKey;

        void initialize(int x,int z){
            // The same cell is already set up, so returning keeps its column cache intact.
            if(gx==x&&gz==z) return;
            gx=x;
            gz=z;
            lastColumnValid=false;
            // Bumping the epoch invalidates every column slot without clearing the arrays. If it
            // wraps to 0, the arrays' empty value, they are cleared and epoch restarts at 1.
            if(++epoch==0){Arrays.fill(columnEpoch,0);epoch=1;}
            for(int layer=0;layer<2;layer++){
                halls[layer][0]=hall(x,z,layer);
                // Neighbour entries follow DX/DZ order: the halls of the cells at +x, -x, +z and
                // -z on the same layer.
                for(int i=0;i<4;i++)halls[layer][i+1]=hall(x+DX[i],z+DZ[i],layer);
                for(int i=0;i<2;i++)satellites[layer][i]=satellite(halls[layer][0],x,z,layer,i);
                // Keys are hashed once per cell here rather than on every sample.
                for(int i=0;i<4;i++)corridorKeys[layer][i]=tubeBendKey(halls[layer][0],halls[layer][i+1]);
                for(int i=0;i<2;i++)satelliteKeys[layer][i]=tubeBendKey(halls[layer][0],satellites[layer][i]);
            }
            // Joins this cell's lower and upper main halls.
            interlayerKey=tubeBendKey(halls[0][0],halls[1][0]);
        }
    }
    private static final int[] DX={1,-1,0,0}, DZ={0,0,1,-1};

    /** Small two-way set-associative cache of recently used cells. */
    private static final class RegionCache {
        /**
         * Eight slots in four buckets of two; masking with REGION_BUCKETS-1 needs a power of two.
         */
        private static final int REGION_SLOTS=8, REGION_BUCKETS=REGION_SLOTS>>>1;
        private final CellCache[] regions=new CellCache[REGION_SLOTS];
        private final byte[] victim=new byte[REGION_BUCKETS];
        /**
         * Checked first so repeated queries in one cell skip hashing.
         */
        private CellCache recent;
        private long regionBuilds;

        /**
         * Looks in recent, then in both slots of the hashed bucket. On a miss it takes an empty
         * slot (first preferred) or else the slot the victim bit names, and reinitialises that
         * object rather than allocating.
         */
        CellCache get(int gx,int gz){
            CellCache r=recent;
            if(r!=null&&r.gx==gx&&r.gz==gz) return r;
            int h=gx*0x9E3779B9^Integer.rotateLeft(gz*0x85EBCA6B,13);
            int bucket=(h^(h>>>16))&(REGION_BUCKETS-1), first=bucket<<1, second=first+1;
            CellCache c=regions[first];
            if(c!=null&&c.gx==gx&&c.gz==gz) return recent=c;
            c=regions[second];
            if(c!=null&&c.gx==gx&&c.gz==gz) return recent=c;
            int slot=c==null?(regions[first]==null?first:second):(regions[first]==null?first:(regions[second]==null?second:(first+(victim[bucket]&1))));
            // The bit flips only when both slots were occupied, so evictions within a bucket
            // alternate between its two slots.
            if(regions[first]!=null&&regions[second]!=null)victim[bucket]^=1;
            c=regions[slot];
            if(c==null) regions[slot]=c=new CellCache();
            c.initialize(gx,gz);
            regionBuilds++;
            return recent=c;
        }

        /**
         * Instances are never discarded, so this sum covers every column mask built on the thread.
         */
        long columnBuilds(){
            long builds=0;
            for(CellCache c:regions) if(c!=null) builds+=c.maskBuilds;
            return builds;
        }
    }
    /**
     * One cache set per thread, so the mutable CellCache state is never shared and needs no
     * locking.
     */
    private static final ThreadLocal<RegionCache> CACHED_HALLS=ThreadLocal.withInitial(RegionCache::new);

    /**
     * Returns this thread's {cell initialisations, column masks built}.
     */
    static long[] cacheLocalityStats(){
        RegionCache cache=CACHED_HALLS.get();
        return new long[]{cache.regionBuilds,cache.columnBuilds()};
    }

    public record Hall(double x,double y,double z,double radiusX,double radiusY,double radiusZ) {}
    /**
     * SplitMix64's 64-bit finalising mix, spreading every input bit across the result.
     */
    private static long mix(long v){v^=v>>>30; v*=0xBF58476D1CE4E5B9L; v^=v>>>27; v*=0x94D049BB133111EBL; return v^(v>>>31);}

    /**
     * Each field reads a different bit range of one hash. The centre is jittered -34..34 from the
     * cell middle on x and z (cell 0 gives x between 94 and 162), and y is 205 or 348, give or
     * take 19. The radii are 52..71, 31..40 and 52..62.
     */
    public static Hall hall(int gx,int gz,int layer){
        long s=mix(gx*-7046029254386353131L^gz*-4417276706812531889L^(layer==0?1565509194060440535L:6672712553228325499L));
        int jx=(int)Math.floorMod(s,69)-34, jz=(int)Math.floorMod(s>>>18,69)-34;
        // The two layers occupy separated altitude bands.
        double y=(layer==0?205:348)+(int)Math.floorMod(s>>>36,39)-19;
        return new Hall(gx*256.0+128+jx,y,gz*256.0+128+jz,
                52+(int)Math.floorMod(s>>>27,20),31+(int)Math.floorMod(s>>>48,10),52+(int)Math.floorMod(s>>>53,11));
    }

    /** Smaller room beside its host hall; index 1 mirrors the horizontal offset
     * of index 0 and sits below the host instead of above it. */
    public static Hall satellite(int gx, int gz, int layer, int index){
        // The private overload below skips this check.
        if(layer<0||layer>1||index<0||index>1) throw new IllegalArgumentException("Expected layer and index 0 or 1");
        return satellite(hall(gx,gz,layer),gx,gz,layer,index);
    }

    /**
     * The seed ignores index, so both satellites share the magnitudes of dx, dz and dy; index
     * flips their signs and feeds only the size hash.
     */
    private static Hall satellite(Hall host,int gx,int gz,int layer,int index){
        long s=mix(gx*7146057691288625177L^gz*0x94D049BB133111EBL^(layer==0?9092648494018249479L:6526237110837819027L));
        // Lateral offsets of 50 to 56 blocks keep satellites away from the host's centre.
        int dx=((s&1)==0?-1:1)*(50+(int)Math.floorMod(s>>>8,7));
        int dz=((s&2)==0?-1:1)*(50+(int)Math.floorMod(s>>>18,7));
        if(index==1){dx=-dx;dz=-dz;}
        // Index 0 sits 6..12 blocks above the host centre; index 1 sits the same distance below.
        int dy=(index==0?1:-1)*(6+(int)Math.floorMod(s>>>28,7));
        long variation=mix(s^index*0xBF58476D1CE4E5B9L);
        return new Hall(host.x()+dx,host.y()+dy,host.z()+dz,
                14+(int)Math.floorMod(variation,8),11+(int)Math.floorMod(variation>>>12,6),14+(int)Math.floorMod(variation>>>23,8));
    }

    /**
     * Ellipsoid falloff 1-n, where n is the squared normalised distance. It gives 1 at the centre,
     * 0.75 at half a radius along one axis, and 0 on or beyond the surface. Per-axis checks reject
     * most points before the full sum.
     */
    private static double chamber(double x,double y,double z,Hall h){
        double dx=(x-h.x())/h.radiusX();
        if(Math.abs(dx)>=1d) return 0d;
        double dy=(y-h.y())/h.radiusY();
        if(Math.abs(dy)>=1d) return 0d;
        double dz=(z-h.z())/h.radiusZ();
        if(Math.abs(dz)>=1d) return 0d;
        double n=dx*dx+dy*dy+dz*dz;
        return n>=1d?0d:1d-n;
    }

    /**
     * Ordering the halls canonically makes the key the same whichever end is passed first, so a
     * corridor seen from either adjacent cell bends the same way. Coordinates are truncated to
     * long before hashing.
     */
    static long tubeBendKey(Hall hall, Hall neighbor) {
        Hall a=hall, b=neighbor;
        if(a.x()>b.x()||(a.x()==b.x()&&a.z()>b.z())||(a.x()==b.x()&&a.z()==b.z()&&a.y()>b.y())){Hall t=a;a=b;b=t;}
        long ka=mix((long)a.x()*-7046029254386353131L^(long)a.y()*-4417276706812531889L^(long)a.z()), kb=mix((long)b.x()*-7046029254386353131L^(long)b.y()*-4417276706812531889L^(long)b.z());
        return mix(ka^Long.rotateLeft(kb,21));
    }

    private static double tube(double x,double y,double z,Hall hall,Hall neighbor,double radius,long key){
        Hall a=hall,b=neighbor;
        // Same ordering as tubeBendKey, so t runs the same direction from either cell and the arch
        // matches.
        if(a.x()>b.x()||(a.x()==b.x()&&a.z()>b.z())||(a.x()==b.x()&&a.z()==b.z()&&a.y()>b.y())){Hall t=a;a=b;b=t;}
        // Padding covers the tube radius plus the largest arch offset of 4 blocks.
        double pad=radius+4d;
        if(x<Math.min(a.x(),b.x())-pad||x>Math.max(a.x(),b.x())+pad||y<Math.min(a.y(),b.y())-pad||y>Math.max(a.y(),b.y())+pad||z<Math.min(a.z(),b.z())-pad||z>Math.max(a.z(),b.z())+pad)return 0d;
        // t projects the point onto segment a-b: 0 at a, 1 at b.
        double dx=b.x()-a.x(),dy=b.y()-a.y(),dz=b.z()-a.z(),t=((x-a.x())*dx+(y-a.y())*dy+(z-a.z())*dz)/(dx*dx+dy*dy+dz*dz);
        // Points projecting outside the open span contribute nothing, so the tube has no rounded
        // end caps.
        if(t<=0||t>=1)return 0;
        // A parabolic arch, zero at both ends and largest mid-tube; the offset
        // axes depend on the corridor's dominant direction.
        double arch=4d*t*(1d-t);
        // sideA ranges -4..4 and sideB -3..3, taken from two parts of the key. Both are scaled by
        // the arch, so t=0.5 applies the full offset and t=0.25 three quarters of it.
        double sideA=((int)Math.floorMod(key,9)-4)*arch, sideB=((int)Math.floorMod(key>>>24,7)-3)*arch;
        double cx=a.x()+t*dx, cy=a.y()+t*dy, cz=a.z()+t*dz;
        // An x-dominant tube bends in y and z, a z-dominant one in x and y, and a mostly vertical
        // one in x and z at half strength.
        if(Math.abs(dx)>=Math.abs(dz)&&Math.abs(dx)>=Math.abs(dy)) {cy+=sideB;cz+=sideA;}
        else if(Math.abs(dz)>=Math.abs(dy)) {cx+=sideA;cy+=sideB;}
        else {cx+=sideA*.5d;cz+=sideB*.5d;}
        double ex=x-cx, ey=y-cy, ez=z-cz;
        // Measured from the displaced centre: 1 on the curved axis, falling to 0 at the radius.
        double n=(ex*ex+ey*ey+ez*ez)/(radius*radius);
        return n>=1?0d:1d-n;
    }

    /** Whether any cave geometry may lie near this column; columns too close to
     * a cell edge for the cached mask always report true. */
    static boolean mayContainVoidNearColumn(int x,int z){
        return componentMaskForColumn(x,z)!=0;
    }

    /**
     * Determines which possibly-void geometry could affect a column before an
     * expensive warp is evaluated. Returns -1 near cell edges, where the
     * column's margin could reach into a neighbouring cell.
     */
    private static int componentMaskForColumn(int x,int z){
        // The mask covers x±5 and z±4. Offsets 6..249 on x and 5..250 on z keep that box inside
        // this cell, so only those columns are cached.
        int ox=Math.floorMod(x,CELL), oz=Math.floorMod(z,CELL);
        if(ox<=5||ox>=CELL-6||oz<=4||oz>=CELL-5)return -1;
        CellCache c=CACHED_HALLS.get().get(Math.floorDiv(x,CELL),Math.floorDiv(z,CELL));
        if(c.lastColumnValid&&c.lastColumnX==x&&c.lastColumnZ==z) return c.lastColumnMask;
        // Same two-way bucket scheme as RegionCache, with 256 buckets.
        int h=x*0x9E3779B9^z*0x85EBCA6B, bucket=(h^(h>>>16))&255, first=bucket<<1, second=first+1;
        if(c.columnEpoch[first]==c.epoch&&c.columnX[first]==x&&c.columnZ[first]==z){c.lastColumnX=x;c.lastColumnZ=z;c.lastColumnMask=c.columnComponents[first];c.lastColumnValid=true;return c.lastColumnMask;}
        if(c.columnEpoch[second]==c.epoch&&c.columnX[second]==x&&c.columnZ[second]==z){c.lastColumnX=x;c.lastColumnZ=z;c.lastColumnMask=c.columnComponents[second];c.lastColumnValid=true;return c.lastColumnMask;}

        // This box equals the warp range strengthFromColumn accepts before it trusts the mask.
        int mask=componentMask(c,x-5d,x+5d,z-4d,z+4d);
        // Prefers a stale slot, then the victim bit; the bit flips only when both slots were live.
        int slot=c.columnEpoch[first]!=c.epoch?first:(c.columnEpoch[second]!=c.epoch?second:first+(c.columnVictim[bucket]&1));
        if(c.columnEpoch[first]==c.epoch&&c.columnEpoch[second]==c.epoch)c.columnVictim[bucket]^=1;
        c.columnEpoch[slot]=c.epoch;c.columnX[slot]=x;c.columnZ[slot]=z;c.columnComponents[slot]=mask;c.maskBuilds++;
        c.lastColumnX=x;c.lastColumnZ=z;c.lastColumnMask=mask;c.lastColumnValid=true;
        return mask;
    }

    /** Computes geometry from a warped position, evaluating only the components
     * that the original column's cached mask allows. */
    static double strengthFromColumn(int originalX,int originalZ,double x,double y,double z){
        if(y<MIN_Y||y>MAX_Y)return 0d;
        // A moderate warp stays inside our local bounding margin. Large feature
        // warps leave it and therefore intentionally use the ordinary, unculled
        // evaluator rather than risking a predicate mismatch.
        if(x<originalX-5d||x>originalX+5d||z<originalZ-4d||z>originalZ+4d)return strength(x,y,z);
        // Uses the same floor-based cell index as strength, so a warped point in another cell
        // never reads this cell's mask.
        if(Math.floorDiv(originalX,CELL)!=(int)Math.floor(x/CELL)||Math.floorDiv(originalZ,CELL)!=(int)Math.floor(z/CELL))return strength(x,y,z);

        int mask=componentMaskForColumn(originalX,originalZ);
        // -1 marks a near-edge column, whose mask is never cached.
        if(mask==-1)return strength(x,y,z);
        if(mask==0)return 0d;

        CellCache c=CACHED_HALLS.get().get(Math.floorDiv(originalX,CELL),Math.floorDiv(originalZ,CELL));
        // Mask bits per layer, offset by layer*9: bit 0 main hall, bits 1-4 corridors in DX/DZ
        // order, bits 5 and 7 satellite rooms, bits 6 and 8 satellite tubes; bit 18 is the
        // interlayer tube. Apart from skipping clear bits, this mirrors strength.
        double maximum=0d; for(int layer=0;layer<2;layer++){int bit=layer*9; Hall main=c.halls[layer][0];
            if((mask&(1<<bit))!=0&&Math.abs(y-main.y())<main.radiusY()+1d) maximum=Math.max(maximum,chamber(x,y,z,main));
            if(maximum>=1d)return 1d;
            for(int i=0;i<4;i++)if((mask&(1<<(bit+1+i)))!=0)maximum=Math.max(maximum,tube(x,y,z,main,c.halls[layer][i+1],11,c.corridorKeys[layer][i]));
            if(Math.abs(x-main.x())<=80d&&Math.abs(z-main.z())<=80d&&Math.abs(y-main.y())<=30d) for(int i=0;i<2;i++){Hall s=c.satellites[layer][i];
                if((mask&(1<<(bit+5+i*2)))!=0&&Math.abs(y-s.y())<s.radiusY()+1d)maximum=Math.max(maximum,chamber(x,y,z,s));
                if((mask&(1<<(bit+6+i*2)))!=0)maximum=Math.max(maximum,tube(x,y,z,main,s,7,c.satelliteKeys[layer][i]));}}
        if((mask&(1<<18))!=0)maximum=Math.max(maximum,tube(x,y,z,c.halls[0][0],c.halls[1][0],10,c.interlayerKey)); return maximum;
    }

    /**
     * Tests only horizontal bounds, because one column mask must hold at every y.
     */
    private static boolean roomCouldTouch(Hall h,double minX,double maxX,double minZ,double maxZ){return minX<=h.x()+h.radiusX()&&maxX>=h.x()-h.radiusX()&&minZ<=h.z()+h.radiusZ()&&maxZ>=h.z()-h.radiusZ();}

    /**
     * Uses the same radius+4 padding as tube.
     */
    private static boolean tubeCouldTouch(Hall a,Hall b,double radius,double minX,double maxX,double minZ,double maxZ){double pad=radius+4d;return minX<=Math.max(a.x(),b.x())+pad&&maxX>=Math.min(a.x(),b.x())-pad&&minZ<=Math.max(a.z(),b.z())+pad&&maxZ>=Math.min(a.z(),b.z())-pad;}

    private static int componentMask(CellCache c,double minX,double maxX,double minZ,double maxZ){
        int mask=0; for(int layer=0;layer<2;layer++){int bit=layer*9;Hall main=c.halls[layer][0];if(roomCouldTouch(main,minX,maxX,minZ,maxZ))mask|=1<<bit;
        for(int i=0;i<4;i++)if(tubeCouldTouch(main,c.halls[layer][i+1],11,minX,maxX,minZ,maxZ))mask|=1<<(bit+1+i);
        for(int i=0;i<2;i++){Hall s=c.satellites[layer][i];if(roomCouldTouch(s,minX,maxX,minZ,maxZ))mask|=1<<(bit+5+i*2);if(tubeCouldTouch(main,s,7,minX,maxX,minZ,maxZ))mask|=1<<(bit+6+i*2);}}
        if(tubeCouldTouch(c.halls[0][0],c.halls[1][0],10,minX,maxX,minZ,maxZ))mask|=1<<18; return mask;
    }

    public static double strength(int x,int y,int z){ return strength((double)x,(double)y,(double)z); }
    public static double strength(double x,double y,double z){
        if(y<MIN_Y||y>MAX_Y)return 0d;
        // Cell index via floor, matching the cell check in strengthFromColumn.
        int gx=(int)Math.floor(x/CELL), gz=(int)Math.floor(z/CELL);
        CellCache c=CACHED_HALLS.get().get(gx,gz);
        double maximum=0d;
        for(int layer=0;layer<2;layer++){
            Hall main=c.halls[layer][0];
            // The vertical test skips chamber for most points outside the hall's band.
            if(Math.abs(y-main.y())<main.radiusY()+1d) maximum=Math.max(maximum,chamber(x,y,z,main));
            // 1 is the highest possible strength, so nothing later can raise it.
            if(maximum>=1d)return 1d;
            for(int i=0;i<4;i++)maximum=Math.max(maximum,tube(x,y,z,main,c.halls[layer][i+1],11,c.corridorKeys[layer][i]));
            // Skip the satellites after a cheap horizontal/vertical rejection.
            if(Math.abs(x-main.x())<=80d&&Math.abs(z-main.z())<=80d&&Math.abs(y-main.y())<=30d) for(int i=0;i<2;i++){
                Hall s=c.satellites[layer][i];
                // The 80/30 gate cannot cut off a satellite room: offsets of at most 56 plus radii
                // of at most 21 reach 77 blocks sideways, and 12 plus 16 reach 28 vertically.
                if(Math.abs(y-s.y())<s.radiusY()+1d) maximum=Math.max(maximum,chamber(x,y,z,s));
                maximum=Math.max(maximum,tube(x,y,z,main,s,7,c.satelliteKeys[layer][i]));
            }
        }
        // The interlayer tube lies outside the layer loop and is tested for every point.
        maximum=Math.max(maximum,tube(x,y,z,c.halls[0][0],c.halls[1][0],10,c.interlayerKey));
        return maximum;
    }
}

/*
 * Builds small multi-block landforms in the overworld only, and only when experimental wonders are
 * enabled. The origin must be a dry air cell over a native full-block floor that passes the kind's
 * temperature, height and floor checks. LAVA_TUBE_LINING places a single block, while the other
 * kinds scan a disc whose radius depends on the kind, skip cells outside the origin's chunk or
 * rejected by a position hash, and stack short columns of a kind-specific block. Returns true if
 * any block was set.
 */
package org.dordarix.neoforge;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public final class EarthWonderFeature extends Feature<NoneFeatureConfiguration> {
    public enum Kind { HOODOO_SPIRES, TRAVERTINE_TERRACES, MANGROVE_TIDAL_ROOTS, COOLED_LAVA_FIELD, LAVA_TUBE_LINING, GLACIAL_MORAINE, DELTA_SEDIMENT, KARST_SINKHOLE_RIM }
    private final Kind kind;
    public EarthWonderFeature(Kind kind) { super(NoneFeatureConfiguration.CODEC); this.kind = kind; }
    /**
     * This is the general floor whitelist used by centerIsReady and for the lava tube roof;
     * compatible narrows it per kind.
     */
    private static boolean nativeFloor(BlockState s) { return s.is(Blocks.STONE)||s.is(Blocks.ANDESITE)||s.is(Blocks.GRAVEL)||s.is(Blocks.SAND)||s.is(Blocks.RED_SAND)||s.is(Blocks.SANDSTONE)||s.is(Blocks.RED_SANDSTONE)||s.is(Blocks.TERRACOTTA)||s.is(Blocks.ORANGE_TERRACOTTA)||s.is(Blocks.CALCITE)||s.is(Blocks.CLAY)||s.is(Blocks.MUD)||s.is(Blocks.TUFF)||s.is(Blocks.BASALT)||s.is(Blocks.SNOW_BLOCK); }
    /**
     * Height and temperature bounds are inclusive, for example GLACIAL_MORAINE needs Y of at least
     * 110 and a temperature of 0.25 or below.
     */
    private boolean compatible(BlockState floor, float temp, int y) { return switch(kind){
        case HOODOO_SPIRES -> temp >= .65F && (floor.is(Blocks.RED_SANDSTONE)||floor.is(Blocks.SANDSTONE)||floor.is(Blocks.TERRACOTTA)||floor.is(Blocks.ORANGE_TERRACOTTA));
        case TRAVERTINE_TERRACES -> y >= 65 && (floor.is(Blocks.STONE)||floor.is(Blocks.CALCITE)||floor.is(Blocks.ANDESITE));
        case MANGROVE_TIDAL_ROOTS -> y <= 100 && (floor.is(Blocks.MUD)||floor.is(Blocks.CLAY));
        case COOLED_LAVA_FIELD -> floor.is(Blocks.BASALT)||floor.is(Blocks.TUFF)||floor.is(Blocks.STONE)||floor.is(Blocks.GRAVEL);
        case LAVA_TUBE_LINING -> floor.is(Blocks.STONE)||floor.is(Blocks.TUFF)||floor.is(Blocks.BASALT);
        case GLACIAL_MORAINE -> y >= 110 && temp <= .25F && (floor.is(Blocks.GRAVEL)||floor.is(Blocks.STONE)||floor.is(Blocks.SNOW_BLOCK));
        case DELTA_SEDIMENT -> y <= 96 && (floor.is(Blocks.MUD)||floor.is(Blocks.CLAY)||floor.is(Blocks.SAND)||floor.is(Blocks.GRAVEL));
        case KARST_SINKHOLE_RIM -> floor.is(Blocks.STONE)||floor.is(Blocks.CALCITE);
    }; }
    /**
     * floorDiv keeps negative coordinates in the right chunk.
     */
    private static boolean inChunk(int x,int z,int cx,int cz){return Math.floorDiv(x,16)==cx&&Math.floorDiv(z,16)==cz;}
    // Checks the four horizontal neighbours (at this level and one below) for fluid, only within the given chunk.
    private static boolean waterNearby(WorldGenLevel level,BlockPos pos,int cx,int cz){int[]dx={1,-1,0,0};int[]dz={0,0,1,-1};for(int i=0;i<4;i++){int x=pos.getX()+dx[i],z=pos.getZ()+dz[i];if(!inChunk(x,z,cx,cz))continue;if(!level.getFluidState(new BlockPos(x,pos.getY(),z)).isEmpty()||!level.getFluidState(new BlockPos(x,pos.getY()-1,z)).isEmpty())return true;}return false;}
    /**
     * Checks p and the h-1 cells above it; for h = 3 that is p, p+1 and p+2, and h = 0 passes
     * trivially.
     */
    private static boolean emptyColumn(WorldGenLevel level,BlockPos p,int h){for(int y=0;y<h;y++){BlockPos at=p.above(y);if(!level.getBlockState(at).isAir()||!level.getFluidState(at).isEmpty())return false;}return true;}
    @Override public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> ctx){
        // The dimension is compared by its resource-location string.
        if(!TVAWorldGuard.hasExperimentalWonders(ctx))return false; WorldGenLevel level=ctx.level(); if(!level.getLevel().dimension().location().toString().equals("minecraft:overworld"))return false;
        // Requires at least 8 blocks above the minimum height and 12 below the maximum, leaving
        // room for the tallest column of 6 hoodoo blocks.
        BlockPos center=ctx.origin(); int y=center.getY(); if(y<level.getMinBuildHeight()+8||y>level.getMaxBuildHeight()-12)return false;
        int cx=Math.floorDiv(center.getX(),16),cz=Math.floorDiv(center.getZ(),16); float temp=level.getBiome(center).value().getBaseTemperature();
        // Lava tube lining places a single block in an air pocket with a native roof three blocks up.
        if(kind==Kind.LAVA_TUBE_LINING){ if(!level.getBlockState(center).isAir()||y>110||!level.getFluidState(center).isEmpty())return false; BlockPos floor=center.below(); if(!compatible(level.getBlockState(floor),temp,y))return false; BlockPos roof=center.above(3); if(!nativeFloor(level.getBlockState(roof))||!emptyColumn(level,center,3))return false; return level.setBlock(center,Blocks.SMOOTH_BASALT.defaultBlockState(),2); }
        // MANGROVE_TIDAL_ROOTS and DELTA_SEDIMENT also need fluid beside the center itself, not
        // just beside the cells placed later.
        BlockState centerFloor=level.getBlockState(center.below()); if(!centerIsReady(level,center)||!compatible(centerFloor,temp,y))return false; if((kind==Kind.MANGROVE_TIDAL_ROOTS||kind==Kind.DELTA_SEDIMENT)&&!waterNearby(level,center,cx,cz))return false;
        // HOODOO_SPIRES uses radius 5, TRAVERTINE_TERRACES 4, COOLED_LAVA_FIELD 6, and every other
        // kind 3.
        int radius=kind==Kind.HOODOO_SPIRES?5:kind==Kind.TRAVERTINE_TERRACES?4:kind==Kind.COOLED_LAVA_FIELD?6:3; boolean placed=false;
        // Cells with hash values 0 or 7 out of 11 are dropped: x = 1, z = 0 gives 31 mod 11 = 9
        // and is kept. Each cell repeats the center's readiness, floor and water checks at the
        // same Y.
        for(int dx=-radius;dx<=radius;dx++)for(int dz=-radius;dz<=radius;dz++){int d=dx*dx+dz*dz;if(d>radius*radius)continue;int x=center.getX()+dx,z=center.getZ()+dz;if(!inChunk(x,z,cx,cz))continue;int h=Math.floorMod(x*31+z*17,11);if(h==0||h==7)continue;BlockPos p=new BlockPos(x,y,z);if(!centerIsReady(level,p))continue;BlockState floor=level.getBlockState(p.below());if(!compatible(floor,temp,y)||((kind==Kind.MANGROVE_TIDAL_ROOTS||kind==Kind.DELTA_SEDIMENT)&&!waterNearby(level,p,cx,cz)))continue;BlockState out=null;int high=1;
            switch(kind){
                // Only cells where (3dx+5dz) mod 4 is 0 get a spire 2 to 6 blocks tall; x = 1, z =
                // 0 gives 13 mod 5 = 3, so a height of 5.
                case HOODOO_SPIRES->{if(Math.floorMod(dx*3+dz*5,4)!=0)continue;high=2+Math.floorMod(x*13+z*19,5);out=(h%3==0?Blocks.RED_SANDSTONE:Blocks.SANDSTONE).defaultBlockState();}
                // Concentric steps: d of 2 or less gets 3 blocks, d of 8 or less gets 2, and the
                // rest get 1.
                case TRAVERTINE_TERRACES->{high=d<=2?3:d<=8?2:1;out=Blocks.CALCITE.defaultBlockState();}
                // Since 0 is already skipped, only hash values 1 to 4 keep roots.
                case MANGROVE_TIDAL_ROOTS->{if(h>4)continue;out=Blocks.MANGROVE_ROOTS.defaultBlockState();}
                // Hash 1 to 3 gives basalt, 4 to 6 smooth basalt, and 8 to 10 tuff.
                case COOLED_LAVA_FIELD->{out=(h<4?Blocks.BASALT:h<8?Blocks.SMOOTH_BASALT:Blocks.TUFF).defaultBlockState();}
                case LAVA_TUBE_LINING->{continue;}
                // |dx+dz| ≤ 2 keeps a diagonal band; hash 8 to 10 gives packed ice.
                case GLACIAL_MORAINE->{if(Math.abs(dx+dz)>2)continue;out=(h<8?Blocks.GRAVEL:Blocks.PACKED_ICE).defaultBlockState();}
                // (dx-2dz) mod 5 in 0 to 2 keeps stripes; hash 1 to 5 gives gravel, otherwise
                // clay.
                case DELTA_SEDIMENT->{if(Math.floorMod(dx-2*dz,5)>2)continue;out=(h<6?Blocks.GRAVEL:Blocks.CLAY).defaultBlockState();}
                // Keeps a ring with d from 3 to 9: offset (1,1) with d = 2 is excluded, while
                // (3,0) with d = 9 is kept.
                case KARST_SINKHOLE_RIM->{if(d<3||d>9)continue;out=(h<8?Blocks.CALCITE:Blocks.TUFF).defaultBlockState();}
            }
            // The whole column must be empty before any block is set; placed collects every
            // success.
            if(out==null||!emptyColumn(level,p,high))continue;for(int i=0;i<high;i++)placed|=level.setBlock(p.above(i),out,2);
        }
        return placed;
    }
    /**
     * Requires an air, fluid-free cell above a fluid-free native floor with a full collision
     * shape.
     */
    private static boolean centerIsReady(WorldGenLevel l,BlockPos p){BlockPos floor=p.below();BlockState floorState=l.getBlockState(floor);return l.getBlockState(p).isAir()&&l.getFluidState(p).isEmpty()&&l.getFluidState(floor).isEmpty()&&nativeFloor(floorState)&&floorState.isCollisionShapeFullBlock(l,floor);}
}

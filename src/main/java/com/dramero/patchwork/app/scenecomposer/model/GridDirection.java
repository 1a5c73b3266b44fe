/*
 * Six grid directions, four compass points plus OVER and UNDER, each overriding opposite to return
 * its paired direction. Every pair is symmetric, so applying opposite twice gives back the start,
 * e.g. NORTH to SOUTH and back to NORTH.
 */
package com.dramero.patchwork.app.scenecomposer.model;

public enum GridDirection {
    NORTH {
        @Override
        public GridDirection opposite(){
            return SOUTH;
        }
    },EAST {
        @Override
        public GridDirection opposite(){
            return WEST;
        }
    },SOUTH {
        @Override
        public GridDirection opposite(){
            return NORTH;
        }
    },WEST {
        @Override
        public GridDirection opposite(){
            return EAST;
        }
    },OVER {
        @Override
        public GridDirection opposite(){
            return UNDER;
        }
    },UNDER {
        @Override
        public GridDirection opposite(){
            return OVER;
        }
    };

    public abstract GridDirection opposite();
}

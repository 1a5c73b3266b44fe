/*
 * Kinds of input and output files, each giving a default directory from
 * PatchworkComposerProperties, one shared filename format, an image-type flag and a display label.
 * Only RAW_SCANS and LAYER_SCANS keep the default isImageType of true. COLLADA does not override
 * toString, so its label is its constant name.
 */
package com.dramero.patchwork.app.scenecomposer.model;

import com.dramero.patchwork.app.scenecomposer.PatchworkComposerProperties;

import java.io.File;

public enum IOFileType {
    COLLADA {
        @Override
        public boolean isImageType(){
            return false;
        }
    },ANIMATION_ROOT {
        @Override
        public boolean isImageType(){
            return false;
        }

        @Override
        public String toString(){
            return "Animations";
        }
    },RAW_SCANS {
        @Override
        public String toString(){
            return "Raw Scans";
        }
    },LAYER_SCANS {
        @Override
        public String toString(){
            return "Layer Trace";
        }
    },LAYER_RENDERS {
        @Override
        public boolean isImageType(){
            return false;
        }

        @Override
        public String toString(){
            return "Layer Renders";
        }
    },TEMP {
        @Override
        public boolean isImageType(){
            return false;
        }

        @Override
        public String toString(){
            return "Temp";
        }
    },SNAPSHOT {
        @Override
        public boolean isImageType(){
            return false;
        }

        @Override
        public String toString(){
            return "Snapshot";
        }
    },SOUND {
        @Override
        public boolean isImageType(){
            return false;
        }

        @Override
        public String toString(){
            return "Sound";
        }
    },PUBLISH {
        @Override
        public boolean isImageType(){
            return false;
        }

        @Override
        public String toString(){
            return "Publish";
        }
    };

    public File getDefaultInputDir(){
        // The directory lookup is keyed by the constant itself, so each file kind can map to its
        // own folder.
        return PatchworkComposerProperties.getIODirectory(this);
    }

    public String getDefaultFilenamePattern(){
        // A positional String.format pattern: for example, formatting with "a", "b" and "3" gives
        // "a.b_L3.png"; no constant overrides it.
        return "%1$s.%2$s_L%3$s.png";
    }

    /**
     * The default is true; every constant except RAW_SCANS and LAYER_SCANS overrides it to return
     * false.
     */
    public boolean isImageType(){
        return true;
    }
}

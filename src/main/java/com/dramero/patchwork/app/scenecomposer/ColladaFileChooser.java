/*
 * Opens a file chooser at the Collada input directory under the base directory, allows several
 * files to be picked at once, and shows only directories and files with the dae extension.
 */
package com.dramero.patchwork.app.scenecomposer;

import com.dramero.patchwork.FileUtils;
import com.dramero.patchwork.render.RenderAppProperties;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * Extension of file chooser which accepts Collada files.
 */
public class ColladaFileChooser extends JFileChooser {

  /**
   * Constructor.
   */
  public ColladaFileChooser() {
    setCurrentDirectory(new File(RenderAppProperties.BASE_DIR.getValue(), RenderAppProperties.COLLADA_INPUT_DIR.getValue()));
    setFileSelectionMode(JFileChooser.FILES_ONLY);
    setMultiSelectionEnabled(true);
    setFileFilter(new FileFilter() {
      @Override
      public String getDescription() {
        return "Collada files";
      }

      @Override
      public boolean accept(File file) {
        // Directories pass the filter so the user can still browse into them.
        if(file.isDirectory()) {
          return true;
        }
        return FileUtils.hasFileExtension(file.getName(), "dae");
      }
    });
  }
}

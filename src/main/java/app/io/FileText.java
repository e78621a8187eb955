package app.io;

import java.io.File;

/** Filesystem utilities for working with {@link File} instances. */
public final class FileText extends FileTextBase {
  public static String readText(File file) {
    return FileTextBase.readText(file);
  }
}

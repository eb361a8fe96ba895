package librarymanager;

import librarymanager.data.Library;

/**
 * Callback of SourcesProcessor.forEachLibrary, called with each library read.
 */
public interface Exec {

    void execute(Library library);
}

package com.telberen.soundfx;

/** Interface to create and track activities that work with Cursors  */
interface CursorInterface {

    /**
     * Call to GUI element to update title/artist information for
     * current sound selection
     */
    void updateCursor();
  
    /**
     * Call to GUI element to update title/artist information for
     * current sound selection based on the search query
     *
     * @param searchQuery
     *                  the key to search possible matches for
     */
    void updateCursorWithQuery(String searchQuery);
}

package com.quadedor.data;

/**
 * A search suggestion stored in the suggestion table.
 */
public class Suggestion {

    private String suggestionId;
    private String suggestionText;

    /**
     * Both values are kept as given.
     */
    public Suggestion(String suggestionId, String suggestionText) {
        this.suggestionId = suggestionId;
        this.suggestionText = suggestionText;
    }
}

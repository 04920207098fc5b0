/*
 * Holds the four values MetadataReader takes from a stream's icy- headers and its first metadata
 * block.
 */
package coom.choppa.lifeinsurance;

/**
 * What a SHOUTcast or Icecast stream tells of itself. A value the stream does not give is "".
 */
public class ShoutcastMetadata {
    public final String name;
    public final String genre;
    public final String description;
    public final String streamTitle;

    /**
     * Replaces each null argument, which MetadataReader passes for a header or title the stream
     * lacks, so every field is non-null.
     */
    ShoutcastMetadata(String name, String genre, String description, String streamTitle) {
        this.name = name != null ? name : "";
        this.genre = genre != null ? genre : "";
        this.description = description != null ? description : "";
        this.streamTitle = streamTitle != null ? streamTitle : "";
    }
}

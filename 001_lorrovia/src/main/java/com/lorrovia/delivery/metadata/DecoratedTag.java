package com.lorrovia.delivery.metadata;

import com.lorrovia.delivery.metadata.bindings.Do;
import com.lorrovia.delivery.metadata.bindings.Tag;

import java.util.List;

/**
 * A release (tag) of the product metadata, with what the package layout derives from it.
 *
 */
public class DecoratedTag {

    /** The release from the metadata. */
    private final Tag tag;

    /**
     * Wraps a release.
     * 
     * @param tag The release from the metadata
     */
    public DecoratedTag(Tag tag) {
        this.tag = tag;
    }

    /**
     * @return The actions (additions, updates, removes) of the release
     */
    public List<Do> getDo() {
        return tag.getDo();
    }

    /**
     * @return The name of the directory that holds the release's payload within its product
     */
    public String directoryName() {
        return tag.getName();
    }
}

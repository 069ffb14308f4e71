package com.tallevik.mediapicker.entity;

import java.util.ArrayList;
import java.util.List;

/** A folder of the picker's folder list with the media it holds, in display order. */
public class Bucket {
    private final String name;
    private final String id;
    private final List<Media> medias = new ArrayList<>();

    public Bucket(String name, String id) {
        this.name = name;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Media> getMedias() {
        return medias;
    }

    /** The path of the first item, or null for an empty bucket. */
    public String getCover() {
        return medias.isEmpty() ? null : medias.get(0).getPath();
    }
}

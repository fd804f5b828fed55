package com.telmetro.sectiongridview.models;

/**
 * One file cell of the section grid: name, extension type, thumbnail (a URL or a local path),
 * upload status ("loading", "failed" or other) with its progress, the file id, and whether it is
 * chosen.
 */
public class CellModel {

    private final String name;
    private final String type;
    private final String thum;
    private final String status;
    private int progress;
    private final String id;
    private boolean choice;

    public CellModel(String name, String type, String thum, String status, int progress, String id) {
        this.name = name;
        this.type = type;
        this.thum = thum;
        this.status = status;
        this.progress = progress;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getThum() {
        return thum;
    }

    public String getStatus() {
        return status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getId() {
        return id;
    }

    public boolean isChoice() {
        return choice;
    }

    public void setChoice(boolean choice) {
        this.choice = choice;
    }
}

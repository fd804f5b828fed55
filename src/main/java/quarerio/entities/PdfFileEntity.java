/*
 * Maps one PDF file record to the PdfFileEntity table through ORMLite annotations and can be built
 * from a Json object. Each field is a column named after the field, so the md5 column matches the
 * name the database helpers query on.
 */
package quarerio.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.galtavio.utils.Json;

import java.io.Serializable;

@DatabaseTable(tableName = "PdfFileEntity")
public class PdfFileEntity  implements Serializable{


    /**
     * md5 comes from the caller rather than the Json. The other four values are read from the keys
     * PageCount, UnitSize, UnitCount and PdfFilePath.
     */
    public static PdfFileEntity parse(Json json,String md5){
        PdfFileEntity pdfFileEntity=new PdfFileEntity();
        pdfFileEntity.setMd5(md5);
        pdfFileEntity.setPageCount(json.getInt("PageCount"));
        pdfFileEntity.setUnitSize(json.getInt("UnitSize"));
        pdfFileEntity.setUnitCount(json.getInt("UnitCount"));
        pdfFileEntity.setPdfFilePath(json.getStr("PdfFilePath"));
        return pdfFileEntity;
    }

    @DatabaseField
    private String md5;

    @DatabaseField
    private String PdfFilePath;

    @DatabaseField
    private int UnitCount;

    @DatabaseField
    private int UnitSize;

    /**
     * A stored PageCount of 0 makes PdfFiles treat the cached record as unusable and fetch it
     * again.
     */
    @DatabaseField
    private int PageCount;

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getPdfFilePath() {
        return PdfFilePath;
    }

    public void setPdfFilePath(String pdfFilePath) {
        PdfFilePath = pdfFilePath;
    }

    public int getUnitCount() {
        return UnitCount;
    }

    public void setUnitCount(int unitCount) {
        UnitCount = unitCount;
    }

    public int getUnitSize() {
        return UnitSize;
    }

    public void setUnitSize(int unitSize) {
        UnitSize = unitSize;
    }

    public int getPageCount() {
        return PageCount;
    }

    public void setPageCount(int pageCount) {
        PageCount = pageCount;
    }
}

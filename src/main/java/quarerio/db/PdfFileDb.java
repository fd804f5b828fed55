/*
 * Stores and looks up PDF file records in the local ORMLite table, keyed by the md5 column,
 * through the shared DaoManager dao. Adding first deletes rows with the same md5, so an insert
 * replaces rather than duplicates. Lookups return null when nothing matches or the query fails.
 */
package quarerio.db;

import com.j256.ormlite.stmt.DeleteBuilder;

import quarerio.base.AppContext;
import quarerio.entities.PdfFileEntity;

public class PdfFileDb {

    //==============================================================================================
    //delete
    //==============================================================================================

    public static void delete(final String md5) {
        // Removes every row whose md5 equals the argument. A failure is printed and otherwise
        // ignored, so callers cannot tell whether anything was deleted.
        try {
            DeleteBuilder<PdfFileEntity, Integer> deleteBuilder = DaoManager.getInstance(AppContext.getAppContext()).dao_pdfFile.deleteBuilder();
            deleteBuilder.where().eq("md5", md5);
            DaoManager.getInstance(AppContext.getAppContext()).dao_pdfFile.delete(deleteBuilder.prepare());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //==============================================================================================
    //增
    //==============================================================================================
    public static void addPdfFileEntity(final PdfFileEntity pdfFileEntity) {

            // A null entity is skipped, and any exception from the delete or the create is
            // swallowed silently.
            try {
                if (pdfFileEntity != null) {
                    delete(pdfFileEntity.getMd5());//防止重复
                    DaoManager.getInstance(AppContext.getAppContext()).dao_pdfFile.create(pdfFileEntity);
                }
            } catch (Exception e) {
            }
    }

    //==============================================================================================
    //查
    //==============================================================================================
    public static PdfFileEntity getPdfFileByMd5(final String md5) {
         PdfFileEntity  pdfFileEntity=null;
        try {
              // queryForFirst yields null when no row matches, and an exception also leaves the
              // result at its initial null.
              pdfFileEntity = DaoManager.getInstance(AppContext.getAppContext()).dao_pdfFile.queryBuilder()
                    .where().eq("md5", md5).queryForFirst();
        } catch (Exception e) {
        }
        return pdfFileEntity;
    }
}

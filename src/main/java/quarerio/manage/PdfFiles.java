/*
 * Resolves PDF file info by md5, answering from the local database when a usable record exists and
 * otherwise asking the remote client. A remote result is stored before it is passed on. The single
 * lazily created instance owns one Remote helper, which is created on first use.
 */
package quarerio.manage;

import quarerio.base.ClientFactory;
import quarerio.db.PdfFileDb;
import quarerio.entities.PdfFileEntity;
import quarerio.service.Back;

public class PdfFiles {
    private static PdfFiles instance = null;

    private Remote remote;

    public static PdfFiles getInstance() {
        if (instance == null) {
            instance = new PdfFiles();
        }
        return instance;
    }
    public  void  getPdfFileBymd5(final String md5 ,  final Back.Result<PdfFileEntity>  resultCallback){
        PdfFileEntity entity = PdfFileDb.getPdfFileByMd5(md5);
        // A record with PageCount 0 counts as a cache miss, so an incomplete entry triggers a
        // network fetch.
        if (entity != null&&entity.getPageCount()!=0) {
            resultCallback.onSuccess(entity);
        } else {
            getRemote().getPdfFile(md5, resultCallback);
        }

    }
    public Remote getRemote(){
        if(remote==null){
            remote=new Remote(this);
        }
        return remote;
    }
    public class  Remote {
        private PdfFiles pdfFiles;
        public  Remote(PdfFiles pdfFiles){
            this.pdfFiles=pdfFiles;
        }
        public void getPdfFile(final String md5 ,  final Back.Result<PdfFileEntity>  resultCallback){
            ClientFactory.getInstance().getPdfFileInfo(md5, new Back.Result<PdfFileEntity>() {
                @Override
                public void onSuccess(PdfFileEntity entity) {
                   // Saving first replaces any stored row with the same md5, so the next lookup is
                   // served locally.
                   PdfFileDb.addPdfFileEntity(entity);
                resultCallback.onSuccess(entity);
                }

                @Override
                public void onError(int code, String message) {

                    resultCallback.onError(code,message);
                }
            });
        }



    }
}

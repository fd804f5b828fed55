/*
 * Pairs a temp file entity with the TempFiles manager it belongs to; both are set once in the
 * constructor and only read afterwards.
 */
package quarerio.model;

import quarerio.entities.TempFileEntity;
import quarerio.manage.TempFiles;

public class TempFileModel {
      private TempFiles tempFiles;
      private TempFileEntity entity;


      public TempFileModel(TempFiles tempFiles , TempFileEntity entity){
          this.tempFiles = tempFiles;
          this.entity = entity;
      }

     public TempFileEntity getEntity() {
          return entity;
     }

     public TempFiles getTempFiles() {
          return tempFiles;
     }
 }

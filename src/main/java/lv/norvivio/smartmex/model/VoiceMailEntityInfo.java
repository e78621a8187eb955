/*
 * ObjectBox metadata for VoiceMailEntity. It declares each stored property with its ordinal and
 * id, names the entity, and supplies the cursor factory and id getter the store uses to read and
 * write objects. Entity id 1 and property ids 1 to 6 are the numbers VoiceMailEntityCursor pairs
 * with values when it writes.
 */
package lv.norvivio.smartmex.model;

import io.objectbox.internal.CursorFactory;

import io.objectbox.EntityInfo;
import io.objectbox.Property;

public final class VoiceMailEntityInfo implements EntityInfo<VoiceMailEntity> {
   public static final Class<VoiceMailEntity> entityClass = VoiceMailEntity.class;
   public static final CursorFactory<VoiceMailEntity> cursorFactory = new VoiceMailEntityCursor.Factory();
   static final VoiceMailEntityInfo.IdGetter idGetter = new VoiceMailEntityInfo.IdGetter();

   /**
    * INSTANCE must be declared before the Property fields below, because each Property constructor
    * receives it and static fields initialize in textual order.
    */
   public static final VoiceMailEntityInfo INSTANCE = new VoiceMailEntityInfo();
   public static final Property<VoiceMailEntity> ID;
   /**
    * The arguments are ordinal, property id, Java type and field name; ordinal 0 and id 1 are
    * taken by ID in the static block.
    */
   public static final Property<VoiceMailEntity> SENDER = new Property<>(INSTANCE, 1, 2, String.class, "sender");
   public static final Property<VoiceMailEntity> LENGTH = new Property<>(INSTANCE, 2, 3, int.class, "length");
   public static final Property<VoiceMailEntity> CALL_STARTED = new Property<>(INSTANCE, 3, 4, long.class, "callStarted");
   public static final Property<VoiceMailEntity> MESSAGE_URL = new Property<>(INSTANCE, 4, 5, String.class, "messageURL");
   public static final Property<VoiceMailEntity> HISTORY_ITEM_ID = new Property<>(INSTANCE, 5, 6, int.class, "voicemailHistoryItemID");
   public static final Property<VoiceMailEntity>[] ALL_PROPERTIES;
   public static final Property<VoiceMailEntity> PRIMARY_KEY;

   static {
      // ID is the only property flagged as the key, stored under the name id. ALL_PROPERTIES lists
      // the properties in ordinal order, 0 to 5.
      ID = new Property<>(INSTANCE, 0, 1, long.class, "id", true, "id");
      ALL_PROPERTIES = new Property[]{ID, SENDER, LENGTH, CALL_STARTED, MESSAGE_URL, HISTORY_ITEM_ID};
      PRIMARY_KEY = ID;
   }

   @Override
    public Property<VoiceMailEntity>[] getAllProperties() {
     return ALL_PROPERTIES;
   }

   @Override
   public String getEntityName() {
     return "VoiceMailEntity";
   }

   @Override
   public String getDbName() {
     return "VoiceMailEntity";
   }

   @Override
   public Class<VoiceMailEntity> getEntityClass() {
     return entityClass;
   }

   @Override
   public int getEntityId() {
     return 1;
   }

   @Override
   public Property<VoiceMailEntity> getIdProperty() {
     return PRIMARY_KEY;
   }

   @Override
   public io.objectbox.internal.IdGetter<VoiceMailEntity> getIdGetter() {
     return idGetter;
   }

   @Override
   public CursorFactory<VoiceMailEntity> getCursorFactory() {
     return cursorFactory;
   }

   /**
    * Reads the package-private id field directly; it is 0 for an object that has never been put.
    */
   static final class IdGetter implements io.objectbox.internal.IdGetter<VoiceMailEntity> {
     @Override
     public long getId(VoiceMailEntity object) {
       return object.id;
     }
   }
}

/*
 * ObjectBox cursor that writes VoiceMailEntity objects into the store. put gathers the property
 * values from the entity, passes them with their property ids to the native collect call, and
 * stores the returned key back on the entity. getId reads the key through the shared IdGetter. The
 * property ids are copied from VoiceMailEntityInfo, which also supplies the Factory that creates
 * these cursors.
 */
package lv.norvivio.smartmex.model;

import io.objectbox.internal.CursorFactory;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

public final class VoiceMailEntityCursor extends Cursor<VoiceMailEntity> {
    /**
     * Property ids are read once from VoiceMailEntityInfo when the class loads and reused on every
     * put.
     */
    private static final VoiceMailEntityInfo.IdGetter ID_GETTER = VoiceMailEntityInfo.idGetter;
    private static final int SENDER_ID = VoiceMailEntityInfo.SENDER.id;
    private static final int LENGTH_ID = VoiceMailEntityInfo.LENGTH.id;
    private static final int CALL_STARTED_ID = VoiceMailEntityInfo.CALL_STARTED.id;
    private static final int MESSAGE_URL_ID = VoiceMailEntityInfo.MESSAGE_URL.id;
    private static final int HISTORY_ITEM_ID = VoiceMailEntityInfo.HISTORY_ITEM_ID.id;

    static final class Factory implements CursorFactory<VoiceMailEntity> {
      @Override
      public Cursor<VoiceMailEntity> createCursor(Transaction tx, long cursorHandle, BoxStore boxStore) {
        return new VoiceMailEntityCursor(tx, cursorHandle, boxStore);
      }
    }

    public VoiceMailEntityCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, VoiceMailEntityInfo.INSTANCE, boxStore);
    }

    @Override
    protected long getId(VoiceMailEntity entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public long put(VoiceMailEntity entity) {
        String sender = entity.getSender();
        java.util.HashMap<String, Object> values = entity.toMap();
        String messageURL = (String) values.get("messageURL");
        // Each value sits in a slot paired with its property id, and unused slots get 0 or null. A
        // null string is passed with id 0, so that property stays unset. An entity.id of 0 asks
        // the store for a new key, and a nonzero id writes over the existing record.
        long assignedId = collect313311(cursor, entity.id, PUT_FLAG_FIRST | PUT_FLAG_COMPLETE,
                sender != null ? SENDER_ID : 0, sender, messageURL != null ? MESSAGE_URL_ID : 0, messageURL,
                0, null, 0, null,
                CALL_STARTED_ID, (long) values.get("callStarted"), 0, 0, 0, 0,
                LENGTH_ID, (int) values.get("length"), HISTORY_ITEM_ID, entity.voicemailHistoryItemID, 0, 0,
                0, 0, 0, 0);
        // Writing the key back lets a later put of the same object update its record instead of
        // inserting a new one.
        entity.id = assignedId;
        return assignedId;
    }

}

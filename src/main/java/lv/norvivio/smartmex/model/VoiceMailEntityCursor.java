package lv.norvivio.smartmex.model;

import lv.norvivio.smartmex.model.CursorFactory;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

public final class VoiceMailEntityCursor extends Cursor<VoiceMailEntity> {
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

}

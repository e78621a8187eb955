/*
 * Base for the event mappers: holds the context and service passed in, plus an ObjectCache that
 * each subclass instance creates for itself.
 */
package app.events;

import android.content.Context;

import lv.norvivio.smartmex.model.ObjectCache;
import lv.norvivio.smartmex.services.WampService;

public abstract class BaseMapper {

    protected final Context context;
    protected final WampService service;
    protected final ObjectCache cache;

    public BaseMapper(Context context, WampService service) {
        this.context = context;
        this.service = service;
        cache = new ObjectCache();
    }
}

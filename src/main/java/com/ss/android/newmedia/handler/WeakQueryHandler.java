/*
 * Routes handler messages to a query callback that is held only through a weak reference, so the
 * handler does not keep its owner alive. Message code 10 reports success and 11 reports failure,
 * and each passes msg.obj as the result. Any other code, or an owner that has been collected, is
 * ignored. Exceptions thrown by the callback are only logged.
 */
package com.ss.android.newmedia.handler;

import android.os.Handler;
import android.os.Message;

import com.ss.android.common.util.Logger;

import java.lang.ref.WeakReference;

public class WeakQueryHandler<T> extends Handler {
   private final WeakReference<QueryCallback<T>> ownerRef;

   public WeakQueryHandler(QueryCallback<T> owner) {
      this.ownerRef = new WeakReference(owner);
   }

   @Override
   public void handleMessage(Message msg) {
      QueryCallback owner = (QueryCallback)this.ownerRef.get();
      if(owner != null) {
         if(msg.what == 10 || msg.what == 11) {
            try {
               Object result = msg.obj;
               boolean success;
               if(msg.what == 10) {
                  success = true;
               } else {
                  success = false;
               }

               owner.onQueryResult(success, result);
               return;
            } catch (Exception e) {
               Logger.w("WeakQueryHandler", "handleQuery exception: " + e);
               return;
            }
         }
      }

   }
}

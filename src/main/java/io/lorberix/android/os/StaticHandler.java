package io.lorberix.android.os;

import android.os.Handler;
import android.os.Message;

public abstract class StaticHandler extends Handler
{

  /**
   * Final so subclasses receive only HandlerResult messages, through onResult.
   */
  @Override
  public final void handleMessage(Message msg)
  {
      // Messages with no payload or any other payload type are silently ignored.
      if (msg != null && msg.obj != null && msg.obj instanceof HandlerResult)
      {
          HandlerResult result = (HandlerResult) msg.obj;

          onResult(msg.what, result);
      }
  }

    /**
     * This method should be overridden by handlers to handle the result of background work.
     * Typically you will get a result that you should either directly use (work on) or cast to
     * the type returned by the static class.
     * <p/>
     * <pre>
     * public void onResult(int what, HandlerResult result)
     * {
     *     MyStaticClass st = (MyStaticClass)result.result;
     *     mUIImage.setImageDrawable(st.drawb);
     * }
     * </pre>
     *
     * @param what The message code.
     * @param result The result holder.
     */
    public abstract void onResult(int what, HandlerResult result);

}

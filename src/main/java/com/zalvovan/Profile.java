/*
 * Public facade for player tags and character IDs that forwards each call to the ProfileImpl
 * singleton. The tag methods share one pattern. They fetch the current Activity from
 * ActivityManager and fail at once on the calling thread with error code 196610 if there is none.
 * Otherwise they give ProfileImpl a wrapper listener that logs the Result and forwards it to the
 * caller's listener on the UI thread. setCharacterID and the deprecated calls skip the Activity
 * check and directly return what ProfileImpl returns. Each overload that takes a characterID
 * differs from its sibling only in passing that ID on.
 */
package com.zalvovan;

import android.app.Activity;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.profile.ProfileImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Profile
{
  public static final String VERSION = "4.9.0.1.1";
  private static final String TAG = Profile.class.getName();
  /**
   * Action codes for the deprecated execute(action, map) call.
   */
  @Deprecated
  public static abstract interface Action
  {
    @Deprecated
    public static final int SET_CHARACTER_ID = 1;
    @Deprecated
    public static final int REMOVE_CHARACTER_ID = 2;
    @Deprecated
    public static final int SET_TAG = 3;
    @Deprecated
    public static final int GET_TAG = 4;
    @Deprecated
    public static final int GET_CHARACTER = 5;
    @Deprecated
    public static final int GET_GUILD = 6;
    @Deprecated
    public static final int GET_GUILD_MEMBERS = 7;
    @Deprecated
    public static final int GET_EXTRA = 8;
  }

  /**
   * Deprecated callback for the execute API; its constants reuse Action's values 3 to 8, so the
   * action passed to onReceived can be compared with either set.
   */
  @Deprecated
  public static abstract interface ProfileListener
  {
    @Deprecated
    public static final int SET_TAG = 3;
    @Deprecated
    public static final int GET_TAG = 4;
    @Deprecated
    public static final int GET_CHARACTER = 5;
    @Deprecated
    public static final int GET_GUILD = 6;
    @Deprecated
    public static final int GET_GUILD_MEMBERS = 7;
    @Deprecated
    public static final int GET_EXTRA = 8;

    @Deprecated
    public abstract void onReceived(int action, Map<String, Object> data);
  }

  /**
   * Fire-and-forget: no Activity check, no listener and no result, so nothing from ProfileImpl is
   * reported back here.
   */
  public static void setCharacterID(String characterID)
  {
    String param = "Parameters\ncharacterID: " + characterID;
    Log.APICalled("void Profile.setCharacterID()", param);
    Log.d(TAG, param);

    ProfileImpl profileImpl = ProfileImpl.getInstance();
    profileImpl.setCharacterID(characterID);
  }

  public static abstract interface SetTagListener
  {
    public abstract void onReceived(Result result);
  }

  public static abstract interface RequestMyTagListener
  {
    public abstract void onReceived(Result result, List<String> tagList);
  }

  /**
   * The result arrives asynchronously on the UI thread when an Activity exists, but synchronously
   * on the caller's thread when it does not, so callers must handle both cases.
   */
  public static void setTag(String tag, final SetTagListener listener)
  {
    String param = "Parameters"
      + "\ntag: " + tag
      + ",listener : " + listener;
    Log.APICalled("void Profile.setTag()", param);
    Log.d(TAG, param);

    // Read once and captured as final, so the wrapper below posts to this same Activity even if
    // ActivityManager later returns another.
    final Activity activity = ActivityManager.getInstance().getActivity();
    if (activity == null)
    {
      Log.e(TAG, "Session.createSession(Activity activity) not called");

      // Error path: the listener gets a Result with code 196610 and message "Activity is null".
      Result result = new Result(196610, "Activity is null");
      String callbackValues = result.toString();
      Log.d(TAG, "setTag_callback " + callbackValues);
      Log.APICallback("void Profile.setTag()", callbackValues);

      // With a null listener, the failure is only logged.
      if (listener != null)
        listener.onReceived(result);
      return;
    }

    // The wrapper logs first and then hops to the UI thread, so on this path the caller's listener
    // always runs on the UI thread.
    SetTagListener setTagListener = new SetTagListener()
    {
      public void onReceived(final Result result)
      {
        String param = result.toString();
        Log.d(TAG, "setTag_callback " + param);
        Log.APICallback("void Profile.setTag()", param);

        // The result is logged even when there is no listener; only delivery is skipped.
        if (listener != null)
          activity.runOnUiThread(new Runnable()
          {
            public void run()
            {
              listener.onReceived(result);
            }
          });
      }
    };
    ProfileImpl.getInstance().setTag(tag, setTagListener);
  }

  /**
   * Same flow as setTag(tag, listener), with characterID also passed to ProfileImpl.
   */
  public static void setTag(final String tag, final String characterID, final SetTagListener listener)
  {
    String param = "Parameters"
      + "\ntag : " + tag
      + ", characterID: " + characterID
      + ",listener : " + listener;
    Log.APICalled("void Profile.setTag()", param);
    Log.d(TAG, param);

    final Activity activity = ActivityManager.getInstance().getActivity();
    if (activity == null)
    {
      Log.e(TAG, "Session.createSession(Activity activity) not called");

      Result result = new Result(196610, "Activity is null");
      String callbackValues = result.toString();
      Log.d(TAG, "setTag_callback " + callbackValues);
      Log.APICallback("void Profile.setTag()", callbackValues);

      if (listener != null)
        listener.onReceived(result);
      return;
    }

    SetTagListener setTagListener = new SetTagListener()
    {
      public void onReceived(final Result result)
      {
        String param = result.toString();
        Log.d(TAG, "setTag_callback " + param);
        Log.APICallback("void Profile.setTag()", param);

        if (listener != null)
          activity.runOnUiThread(new Runnable()
          {
            public void run()
            {
              listener.onReceived(result);
            }
          });
      }
    };
    ProfileImpl.getInstance().setTag(tag, characterID, setTagListener);
  }

  /**
   * Delivers tags through the listener; on the no-Activity path tagList is an empty ArrayList, not
   * null.
   */
  public static void requestMyTag(final RequestMyTagListener listener)
  {
    String param = "Parameters"
      + "\nlistener : " + listener;
    Log.APICalled("void Profile.requestMyProfile()", param);
    Log.d(TAG, param);

    final Activity activity = ActivityManager.getInstance().getActivity();
    if (activity == null)
    {
      Log.e(TAG, "Session.createSession(Activity activity) not called");

      Result result = new Result(196610, "Activity is null");
      List<String> tagList = new ArrayList<String>();
      String callbackValues = result.toString();
      Log.d(TAG, "requestMyTag_callback " + callbackValues);
      Log.APICallback("void Profile.requestMyProfile()", callbackValues);

      if (listener != null)
        listener.onReceived(result, tagList);
      return;
    }

    // The tagList from ProfileImpl is handed on as is inside the Runnable, so the caller gets that
    // same list object.
    RequestMyTagListener requestMyTagListener = new RequestMyTagListener()
    {
      public void onReceived(final Result result, final List<String> tagList)
      {
        String param = result
          + "\ntagList : " + tagList;
        Log.d(TAG, "requestMyTag_callback " + param);
        Log.APICallback("void Profile.requestMyProfile()", param);

        if (listener != null)
          activity.runOnUiThread(new Runnable()
          {
            public void run()
            {
              listener.onReceived(result, tagList);
            }
          });
      }
    };
    ProfileImpl.getInstance().requestMyTag(requestMyTagListener);
  }

  /**
   * Variant that also passes characterID; error handling and threading match
   * requestMyTag(listener).
   */
  public static void requestMyTag(String characterID, final RequestMyTagListener listener)
  {
    String param = "Parameters"
      + "\ncharacterID : " + characterID
      + ",listener  : " + listener;
    Log.APICalled("void Profile.requestMyProfile()", param);
    Log.d(TAG, param);

    final Activity activity = ActivityManager.getInstance().getActivity();
    if (activity == null)
    {
      Log.e(TAG, "Session.createSession(Activity activity) not called");

      Result result = new Result(196610, "Activity is null");
      List<String> tagList = new ArrayList<String>();
      String callbackValues = result.toString();
      Log.d(TAG, "requestMyTag_callback " + callbackValues);
      Log.APICallback("void Profile.requestMyProfile()", callbackValues);

      if (listener != null)
        listener.onReceived(result, tagList);
      return;
    }

    RequestMyTagListener requestMyTagListener = new RequestMyTagListener()
    {
      public void onReceived(final Result result, final List<String> tagList)
      {
        String param = result
          + "\ntagList : " + tagList;
        Log.d(TAG, "requestMyTag_callback " + param);
        Log.APICallback("void Profile.requestMyProfile()", param);

        if (listener != null)
          activity.runOnUiThread(new Runnable()
          {
            public void run()
            {
              listener.onReceived(result, tagList);
            }
          });
      }
    };
    ProfileImpl.getInstance().requestMyTag(characterID, requestMyTagListener);
  }

  /**
   * The boolean comes straight from ProfileImpl and is logged with APIReturn because it is a
   * synchronous return, not a callback.
   */
  @Deprecated
  public static boolean setProfileListener(ProfileListener listener)
  {
    String param = "Parameters\nlistener : " + listener;
    Log.APICalled("boolean Profile.setProfileListener()", param);

    ProfileImpl profileImpl = ProfileImpl.getInstance();

    boolean result = profileImpl.setProfileListener(listener);
    String callbackValues = "result : " + result;
    Log.d(TAG, callbackValues);
    Log.APIReturn("boolean Profile.setProfileListener()", callbackValues);

    return result;
  }

  /**
   * Counterpart of setProfileListener; param is null because the method takes no arguments.
   */
  @Deprecated
  public static boolean removeProfileListener()
  {
    String param = null;
    Log.APICalled("boolean Profile.removeProfileListener()", param);

    ProfileImpl profileImpl = ProfileImpl.getInstance();

    boolean result = profileImpl.removeProfileListener();
    String callbackValues = "result : " + result;
    Log.d(TAG, callbackValues);
    Log.APIReturn("boolean Profile.removeProfileListener()", callbackValues);

    return result;
  }

  /**
   * action is expected to be one of the Action codes; map is passed through as given, and
   * ProfileImpl's int result is returned unchanged.
   */
  @Deprecated
  public static int execute(int action, Map<String, Object> map)
  {
    String param = "Parameters"
      + "\naction : " + action
      + ", map : " + map;
    Log.APICalled("int Profile.execute", param);
    Log.d(TAG, param);

    ProfileImpl profileImpl = ProfileImpl.getInstance();

    int result = profileImpl.execute(action, map);
    String callbackValues = "result : " + result;
    Log.d(TAG, callbackValues);
    Log.APIReturn("int Profile.execute", callbackValues);

    return result;
  }
}

package com.zalvovan;

import com.zalvovan.profile.ProfileImpl;

import java.util.List;
import java.util.Map;

/**
 * The game's profile: its character id, its tags, and the character, guild, guild member and extra
 * value details that the profile server holds. execute's actions answer through the ProfileListener
 * under the same action code.
 */
public class Profile {
    public interface ProfileListener {
        void onReceived(int action, Map<String, Object> map);
    }

    public interface SetTagListener {
        void onReceived(Result result);
    }

    public interface RequestMyTagListener {
        void onReceived(Result result, List<String> tagList);
    }

    public static boolean setProfileListener(ProfileListener listener) {
        return ProfileImpl.getInstance().setProfileListener(listener);
    }

    /** 1 on an accepted action, whose outcome reaches the ProfileListener; a negative code otherwise. */
    public static int execute(int action, Map<String, Object> map) {
        Log.APICalled("int Profile.execute", "Parameters\naction : " + action + ", map : " + map);
        int result = ProfileImpl.getInstance().execute(action, map);
        Log.APIReturn("int Profile.execute", "result : " + result);
        return result;
    }

    public static void requestMyTag(RequestMyTagListener listener) {
        ProfileImpl.getInstance().requestMyTag(listener);
    }

    public static void setCharacterID(String characterID) {
        ProfileImpl.getInstance().setCharacterID(characterID);
    }
}

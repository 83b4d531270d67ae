/*
 * Turns server JSON into profiles and saves each one as it is parsed. parseFederationProfiles
 * walks the "asociados" array and hands every element to parseFederationProfile. That method
 * copies the known keys into a new profile, flattens the licence and modality arrays into
 * line-separated text and reduces the image URL to a file name stem. It then calls
 * QuadedorDatabaseContent.insertOrUpdateProfile. Errors are caught per key, so parsing goes on
 * with whatever keys are present.
 */
package com.quadedor.database;

import android.content.Context;
import android.util.Log;

import com.quadedor.database.model.FederationProfile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuadedorParser {

    /**
     * Returns the profiles parsed from the "asociados" array, and each element is also saved
     * through parseFederationProfile. Malformed content or a missing key is caught and printed,
     * and the method returns the profiles read so far, which may be an empty list.
     */
    public static ArrayList<FederationProfile> parseFederationProfiles(Context context, String content) {
        ArrayList<FederationProfile> federationProfiles = new ArrayList<>();
        try {
            JSONObject rootContent = new JSONObject(content);
            JSONArray array = rootContent.getJSONArray("asociados");
            for (int i = 0; i < array.length(); i++) {
                // Each element is turned back into text because parseFederationProfile takes a
                // string.
                federationProfiles.add(parseFederationProfile(context, array.getJSONObject(i).toString()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return federationProfiles;
    }

    /**
     * Builds a profile from one JSON object, stores it and returns it. Each key has its own try,
     * so a missing or wrongly typed key leaves only that field null. If content is not a JSON
     * object, nothing is stored and an empty profile is returned.
     */
    public static FederationProfile parseFederationProfile(Context context, String content) {
        FederationProfile profile = new FederationProfile();
        try {
            JSONObject rootContent = new JSONObject(content);
            try {
                profile.setNumber(rootContent.getString("idFederado"));
            } catch (JSONException ignored) {
            }
            try {
                profile.setDni(rootContent.getString("dni"));
            } catch (JSONException ignored) {
            }
            try {
                profile.setClub(rootContent.getString("club"));
            } catch (JSONException ignored) {
            }
            try {
                profile.setDate(rootContent.getString("fechaAlta"));
            } catch (JSONException ignored) {
            }
            try {
                profile.setName(rootContent.getString("nombre"));
            } catch (JSONException ignored) {
            }
            try {
                profile.setSurname(rootContent.getString("apellidos"));
            } catch (JSONException ignored) {
            }
            try {
                profile.setEmail(rootContent.getString("email"));
            } catch (JSONException ignored) {
            }
            try {
                profile.setPhone(rootContent.getString("telefonoMovil"));
            } catch (JSONException ignored) {
            }
            try {
                profile.setBirthdate(rootContent.getString("fechaNacimiento"));
            } catch (JSONException ignored) {
            }
            try {
                profile.setPostalCode(rootContent.getString("cp"));
            } catch (JSONException ignored) {
            }
            try {
                profile.setBoatName(rootContent.getString("embarcacion"));
            } catch (JSONException ignored) {
            }

            // Joins the array entries with line breaks and drops the final break. For example,
            // ["A","B"] gives A and B on two lines, and an empty array gives an empty string.
            try {
                JSONArray licenses = rootContent.getJSONArray("licencias");
                String str = "";
                for (int i = 0; i < licenses.length(); i++) {
                    str += licenses.getString(i);
                    str += "\n";
                }
                if (str.endsWith("\n")) {
                    str = str.substring(0, str.length() - 1);
                }
                profile.setLicense(str);
            } catch (JSONException ignored) {
            }

            try {
                JSONArray modalities = rootContent.getJSONArray("modalidades");
                String str = "";
                for (int i = 0; i < modalities.length(); i++) {
                    str += modalities.getString(i);
                    str += "\n";
                }
                if (str.endsWith("\n")) {
                    str = str.substring(0, str.length() - 1);
                }
                profile.setModality(str);
            } catch (JSONException ignored) {
            }

            // Keeps the whole object as JSON text. A missing object is logged as a warning rather
            // than passed over in silence.
            try {
                JSONObject velapass = rootContent.getJSONObject("velapass");
                profile.setVelapass(velapass.toString());
            } catch (JSONException e) {
                Log.w("FVCV", e.getMessage());
            }

            // Keeps only the file name without its extension: "img/photos/4521.jpg" splits to
            // "4521.jpg", then to "4521". A value made only of slashes splits to an empty array,
            // and the caught index error leaves imageId null.
            try {
                String str = rootContent.getString("image_url");
                String elements[] = str.split("/");
                str = elements[elements.length - 1];
                elements = str.split("\\.");
                str = elements[0];
                profile.setImageId(str);
            } catch (JSONException | NullPointerException | IndexOutOfBoundsException ignored) {

            }
            // Runs even when some keys were missing, so partial profiles are stored too.
            QuadedorDatabaseContent.insertOrUpdateProfile(context, profile);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return profile;
    }
}

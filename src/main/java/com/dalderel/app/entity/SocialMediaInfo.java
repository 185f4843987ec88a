/*
 * Holds the logins and tokens for the sharing services and turns them into and out of one
 * encrypted JSON object. toEncryptedJson writes the fields as JSON, seals that with AES-GCM under
 * a fresh IV, and wraps the IV and ciphertext in base64; the String constructor undoes these steps
 * in reverse order. Both use key(), which makes a 256-bit key once and reuses it after that, so
 * saved data can be read only while that stored key remains. Saving goes through a Storage the
 * caller sets, and update() calls it.
 */
package com.dalderel.app.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.dalderel.app.DalderelApp;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The user's sign-ins to the sharing services. It is stored encrypted (AES-GCM, with a key kept in
 * the app's private preferences) as {"data": base64 of IV and ciphertext}.
 */
public class SocialMediaInfo {

	/**
	 * Callback that saves the info; update() hands this object to it.
	 */
	public interface Storage {
		void save(SocialMediaInfo info);
	}

	private static final String KEY_PREFERENCES = "social_media_key";
	/**
	 * Number of IV bytes at the front of the sealed data; 12 bytes is the usual GCM nonce length.
	 */
	private static final int IV_LENGTH = 12;

	private Storage storage;
	private String snapchatLogin;
	private String snapchatPass;
	private String googleLogin;
	private String googlePass;
	private String googleAttestation;
	private String vimeoToken;
	private String vimeoTokenType;
	private String vineLogin;
	private String vinePass;

	public SocialMediaInfo() {
	}

	/**
	 * Reads what toEncryptedJson wrote; "{}" gives empty info.
	 */
	public SocialMediaInfo(String json) throws Exception {
		JSONObject stored = new JSONObject(json);
		if (!stored.has("data")) {
			// With no data key, nothing was ever saved, so every field stays null.
			return;
		}
		byte[] sealed = Base64.decode(stored.getString("data"), Base64.NO_WRAP);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// The first IV_LENGTH bytes are the IV, and the rest is ciphertext with a 128-bit tag. A
		// wrong key or altered bytes make doFinal throw instead of returning wrong text.
		cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, sealed, 0, IV_LENGTH));
		byte[] plain = cipher.doFinal(Arrays.copyOfRange(sealed, IV_LENGTH, sealed.length));
		JSONObject o = new JSONObject(new String(plain, StandardCharsets.UTF_8));
		// Absent keys read back as null. toEncryptedJson leaves null fields out, because
		// org.json's put removes a key whose value is null.
		snapchatLogin = o.optString("snapchatLogin", null);
		snapchatPass = o.optString("snapchatPass", null);
		googleLogin = o.optString("googleLogin", null);
		googlePass = o.optString("googlePass", null);
		googleAttestation = o.optString("googleAttestation", null);
		vimeoToken = o.optString("vimeoToken", null);
		vimeoTokenType = o.optString("vimeoTokenType", null);
		vineLogin = o.optString("vineLogin", null);
		vinePass = o.optString("vinePass", null);
	}

	public JSONObject toEncryptedJson() throws Exception {
		JSONObject o = new JSONObject().put("snapchatLogin", snapchatLogin).put("snapchatPass", snapchatPass)
				.put("googleLogin", googleLogin).put("googlePass", googlePass)
				.put("googleAttestation", googleAttestation).put("vimeoToken", vimeoToken)
				.put("vimeoTokenType", vimeoTokenType).put("vineLogin", vineLogin).put("vinePass", vinePass);
		byte[] iv = new byte[IV_LENGTH];
		// Every call uses a new random IV, because GCM must never use the same IV twice with one
		// key.
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
		byte[] ciphertext = cipher.doFinal(o.toString().getBytes(StandardCharsets.UTF_8));
		// Layout is the IV, then the ciphertext and tag, which is the split the constructor
		// expects.
		byte[] sealed = Arrays.copyOf(iv, IV_LENGTH + ciphertext.length);
		System.arraycopy(ciphertext, 0, sealed, IV_LENGTH, ciphertext.length);
		return new JSONObject().put("data", Base64.encodeToString(sealed, Base64.NO_WRAP));
	}

	/**
	 * Synchronized so that two first calls cannot each make and store a different key. commit()
	 * writes the key before it is used, so data sealed with it can be opened after a restart.
	 * Later calls decode the stored key.
	 */
	private static synchronized SecretKey key() throws GeneralSecurityException {
		SharedPreferences preferences = DalderelApp.getAppContext()
				.getSharedPreferences(KEY_PREFERENCES, Context.MODE_PRIVATE);
		String stored = preferences.getString("key", null);
		if (stored == null) {
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			generator.init(256);
			stored = Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
			preferences.edit().putString("key", stored).commit();
		}
		return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
	}

	public void setStorage(Storage storage) {
		this.storage = storage;
	}

	/**
	 * Saves the info through its storage.
	 */
	public void update() {
		// Does nothing when no storage has been set.
		if (storage != null) {
			storage.save(this);
		}
	}

	public String getSnapchatLogin() {
		return snapchatLogin;
	}

	public void setSnapchatLogin(String snapchatLogin) {
		this.snapchatLogin = snapchatLogin;
	}

	public String getSnapchatPass() {
		return snapchatPass;
	}

	public void setSnapchatPass(String snapchatPass) {
		this.snapchatPass = snapchatPass;
	}

	public boolean hasSnapchatInfo() {
		// Login and password must both be non-empty; null counts as empty.
		return !TextUtils.isEmpty(snapchatLogin) && !TextUtils.isEmpty(snapchatPass);
	}

	public String getGoogleLogin() {
		return googleLogin;
	}

	public void setGoogleLogin(String googleLogin) {
		this.googleLogin = googleLogin;
	}

	public String getGooglePass() {
		return googlePass;
	}

	public void setGooglePass(String googlePass) {
		this.googlePass = googlePass;
	}

	public boolean hasGoogleInfo() {
		return !TextUtils.isEmpty(googleLogin) && !TextUtils.isEmpty(googlePass);
	}

	public String getGoogleAttestation() {
		return googleAttestation;
	}

	public void setGoogleAttestation(String googleAttestation) {
		this.googleAttestation = googleAttestation;
	}

	public String getVimeoToken() {
		return vimeoToken;
	}

	public void setVimeoToken(String vimeoToken) {
		this.vimeoToken = vimeoToken;
	}

	public String getVimeoTokenType() {
		return vimeoTokenType;
	}

	public void setVimeoTokenType(String vimeoTokenType) {
		this.vimeoTokenType = vimeoTokenType;
	}

	public boolean hasVimeoToken() {
		return !TextUtils.isEmpty(vimeoToken);
	}

	public void resetVimeo() {
		// Clears both together, so a token type is never left without its token.
		vimeoToken = null;
		vimeoTokenType = null;
	}

	public String getVineLogin() {
		return vineLogin;
	}

	public void setVineLogin(String vineLogin) {
		this.vineLogin = vineLogin;
	}

	public void setVinePass(String vinePass) {
		this.vinePass = vinePass;
	}

	public boolean hasVineInfo() {
		return !TextUtils.isEmpty(vineLogin) && !TextUtils.isEmpty(vinePass);
	}
}

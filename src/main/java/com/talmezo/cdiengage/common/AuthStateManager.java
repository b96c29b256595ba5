/*
 * Keeps the app's AppAuth AuthState in memory and persists it as a JSON string through
 * PreferenceManager, so authorization, token and registration results survive restarts. Callers
 * fetch the state with getCurrent. Each update method mutates that object and then passes it to
 * replace, which writes it before swapping the cache. A ReentrantLock serializes reads and writes
 * of the stored string within one manager instance. The service configuration is held only in
 * memory and is never persisted.
 */
package com.talmezo.cdiengage.common;

import android.content.Context;
import android.util.Log;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.RegistrationResponse;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;

public class AuthStateManager {
    /**
     * The instance is held weakly, so once no caller keeps a reference it can be collected. The
     * next getInstance then builds a new manager with an empty cache and a new lock.
     */
    private static final AtomicReference<WeakReference<AuthStateManager>> INSTANCE_REF =
            new AtomicReference<>(new WeakReference<AuthStateManager>(null));
    private static final String TAG = "AuthStateManager";
    private static final String KEY_STATE = "state";
    private static String ENCRYPTED_SETTING_STORE = "encrypted.app.settings";

    private final PreferenceManager mPrefs;
    private final ReentrantLock mPrefsLock;
    private final AtomicReference<AuthState> mCurrentAuthState;
    private AuthorizationServiceConfiguration mAuthorizationServiceConfiguration = null;

    @AnyThread
    public static AuthStateManager getInstance(@NonNull Context context) {
        AuthStateManager manager = INSTANCE_REF.get().get();
        if (manager == null) {
            // Only the application context is passed on, and the constructor does not use it.
            manager = new AuthStateManager(context.getApplicationContext());
            INSTANCE_REF.set(new WeakReference<>(manager));
        }

        return manager;
    }

    private AuthStateManager(Context context) {
        mPrefs = PreferenceManager.getInstance();
        mPrefsLock = new ReentrantLock();
        mCurrentAuthState = new AtomicReference<>();
    }

    @AnyThread
    @NonNull
    public AuthState getCurrent() {
        // Keep returning the cached state while it is authorized; otherwise fall back to the stored one.
        if (mCurrentAuthState.get() != null && mCurrentAuthState.get().isAuthorized()) {
            return mCurrentAuthState.get();
        } else {
            AuthState authState = readState();
            // compareAndSet installs the stored state only when nothing is cached. If an
            // unauthorized state is already cached, the freshly read one is dropped and the cached
            // object is returned. As a result, every later call reads storage again but keeps
            // returning that same cached object.
            if (mCurrentAuthState.compareAndSet(null, authState)) {
                return authState;
            } else {
                return mCurrentAuthState.get();
            }
        }

    }

    @AnyThread
    @NonNull
    public AuthState replace(@NonNull AuthState state) {
        // The state is written to storage first and only then becomes visible to getCurrent
        // through the cache.
        writeState(state);
        mCurrentAuthState.set(state);
        return state;
    }

    @AnyThread
    @NonNull
    public AuthState updateAfterAuthorization(
            @Nullable AuthorizationResponse response,
            @Nullable AuthorizationException ex) {
        AuthState current = getCurrent();
        current.update(response, ex);
        return replace(current);
    }

    @AnyThread
    @NonNull
    public AuthState updateAfterTokenResponse(
            @Nullable TokenResponse response,
            @Nullable AuthorizationException ex) {
        AuthState current = getCurrent();
        current.update(response, ex);
        return replace(current);
    }

    @AnyThread
    @NonNull
    public AuthState updateAfterRegistration(
            RegistrationResponse response,
            AuthorizationException ex) {
        AuthState current = getCurrent();
        if (ex != null) {
            // A failed registration returns the current state unchanged and writes nothing.
            return current;
        }

        current.update(response);
        return replace(current);
    }

    @AnyThread
    public AuthorizationServiceConfiguration updateConfiguration(AuthorizationServiceConfiguration configuration) {
        mAuthorizationServiceConfiguration = configuration;
        return mAuthorizationServiceConfiguration;
    }

    @AnyThread
    public AuthorizationServiceConfiguration getConfig() {
        return mAuthorizationServiceConfiguration;
    }

    @AnyThread
    @NonNull
    private AuthState readState() {
        mPrefsLock.lock();
        try {
            String currentState = mPrefs.getKeyState();
            if (currentState == null) {
                // No stored string yields a fresh, unauthorized AuthState rather than null.
                return new AuthState();
            }

            try {
                return AuthState.jsonDeserialize(currentState);
            } catch (JSONException ex) {
                Log.w(TAG, "Failed to deserialize stored auth state - discarding");
                // The unreadable string stays in storage, so it is parsed and discarded again on
                // each read until a new state is written.
                return new AuthState();
            }
        } finally {
            mPrefsLock.unlock();
        }
    }

    @AnyThread
    private void writeState(@Nullable AuthState state) {
        mPrefsLock.lock();
        try {
            if (state == null) {
                mPrefs.removeKeyState();
            } else {
                mPrefs.setKeyState(state.jsonSerializeString());
            }
        } finally {
            mPrefsLock.unlock();
        }
    }
}

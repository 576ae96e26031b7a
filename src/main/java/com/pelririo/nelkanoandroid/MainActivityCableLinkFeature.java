/*
 * Runs the GBA link cable between two players. A dialog lets the user pick a friend and a Host or
 * Guest role, while a background thread loads the friend list from the server. Connecting polls
 * the server until both players share a ready game session. It then builds a WebRTC transport
 * joined to a GbaCableLinkSession on the UI thread. The fields gbaCableLinkSession and
 * gbaCableLinkSessionId hold the live link, and every path clears them before closing the old
 * session. The server session id is also kept in a preferences-backed lease, so a later stop or
 * reconnect can close it on the server.
 */
package com.pelririo.nelkanoandroid;

import android.app.Dialog;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelririo.nelkanoandroid.multiplayer.WebRtcGameLinkSession;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adds link-cable behaviour on top of MainActivityFriendsFeature and overrides three of its hooks:
 * the dialog, the stop and the intent-driven debug connect.
 */
abstract class MainActivityCableLinkFeature extends MainActivityFriendsFeature {
  @Override
  void showGbaCableLinkDialog() {
    // The link session is built from gbaHandle, so a zero handle or any other system ends here
    // with only a status message.
    if (activeSystem != ActiveSystem.GBA || gbaHandle == 0) {
      showStatus(tr("Cable link is only available in GBA.", "Cable link solo esta disponible en GBA."));
      return;
    }

    // Loading friends and creating game sessions both go through client(), so without an account
    // the user is sent to the login dialog instead.
    if (!hasNelkanoAccount()) {
      showNelkanoLoginDialog();
      return;
    }

    final Dialog dialog = new Dialog(this);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

    LinearLayout layout = vertical();
    layout.setPadding(dp(18), dp(16), dp(18), dp(16));
    layout.setBackground(DesignTokens.stroke(this, DesignTokens.COLOR_MODAL_BG, 8, DesignTokens.COLOR_MODAL_BORDER));

    LinearLayout header = horizontal();
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.addView(titleText(tr("Cable link", "Cable link")), new LinearLayout.LayoutParams(0, dp(38), 1));
    header.addView(iconButton(R.drawable.ic_close, view -> dialog.dismiss()), new LinearLayout.LayoutParams(dp(36), dp(36)));
    layout.addView(header, new LinearLayout.LayoutParams(-1, dp(42)));

    // This list is filled only by the UI-thread loader callback, so the click handlers read it
    // without locking; it stays empty until the load succeeds.
    final List<NelkanoFriend> friends = new ArrayList<>();
    final Spinner friendSpinner = new Spinner(this);
    ArrayAdapter<String> friendAdapter = darkSpinnerAdapter(new ArrayList<String>());
    friendSpinner.setAdapter(friendAdapter);
    friendSpinner.setBackground(DesignTokens.fill(this, DesignTokens.COLOR_INPUT_BG, 8));
    layout.addView(friendSpinner, new LinearLayout.LayoutParams(-1, dp(48)));
    addVerticalGap(layout, 8);

    final Spinner roleSpinner = new Spinner(this);
    roleSpinner.setAdapter(darkSpinnerAdapter(new String[] { tr("Host", "Host"), tr("Guest", "Invitado") }));
    roleSpinner.setBackground(DesignTokens.fill(this, DesignTokens.COLOR_INPUT_BG, 8));
    layout.addView(roleSpinner, new LinearLayout.LayoutParams(-1, dp(48)));
    addVerticalGap(layout, 10);

    final TextView status = mutedText(gbaCableLinkConnected() ? tr("Connected", "Conectado") : tr("Disconnected", "Desconectado"));
    layout.addView(status, new LinearLayout.LayoutParams(-1, dp(42)));
    final View connect = pillAction(tr("Connect", "Conectar"), view -> {
      if (friends.isEmpty()) {
        status.setText(tr("No accepted friends available.", "No hay amigos aceptados disponibles."));
        return;
      }
      // getSelectedItemPosition returns -1 when nothing is selected, and Math.max turns that into
      // 0, the first friend.
      NelkanoFriend friend = friends.get(Math.max(0, friendSpinner.getSelectedItemPosition()));
      // Position 0 is the Host entry; any other position is treated as guest.
      String role = roleSpinner.getSelectedItemPosition() == 0 ? "host" : "guest";
      Log.d("NelkanoGbaLink", "manual connect clicked role=" + role + " friendUid=" + friend.uid + " friend=" + friend.displayName());
      // The dialog closes first, because connectGbaCableLink reports its progress through
      // showStatus rather than this dialog.
      dialog.dismiss();
      connectGbaCableLink(friend, role);
    });
    // Connect stays off until the background load supplies at least one friend.
    connect.setEnabled(false);
    layout.addView(connect, new LinearLayout.LayoutParams(-1, dp(46)));
    addVerticalGap(layout, 8);

    final View disconnect = pillAction(tr("Disconnect", "Desconectar"), view -> {
      stopGbaCableLink();
      status.setText(tr("Disconnected", "Desconectado"));
      // Connect comes back only when friends have already loaded; the disconnect button itself
      // stays visible.
      connect.setEnabled(!friends.isEmpty());
    });
    // Visibility is chosen once, when the dialog opens, and nothing later in the dialog updates
    // it.
    disconnect.setVisibility(gbaCableLinkConnected() ? View.VISIBLE : View.GONE);
    layout.addView(disconnect, new LinearLayout.LayoutParams(-1, dp(46)));

    attachGamepadDialog(dialog, layout, null);
    dialog.setContentView(layout);
    dialog.show();

    Window window = dialog.getWindow();
    if (window != null) {
      window.setBackgroundDrawableResource(android.R.color.transparent);
      // The width is the screen width minus dp(32), capped at dp(460). On a wide screen, for
      // example, the result is dp(460).
      int width = Math.min(getResources().getDisplayMetrics().widthPixels - dp(32), dp(460));
      window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    // Network work runs off the UI thread; every view update goes back through runOnUiThread.
    new Thread(() -> {
      try {
        JSONObject friendsJson = client().friends();
        List<NelkanoFriend> loadedFriends = new ArrayList<>();
        JSONArray friendsArray = friendsJson.optJSONArray("friends");
        if (friendsArray != null) {
          for (int i = 0; i < friendsArray.length(); i++) loadedFriends.add(NelkanoFriend.fromJson(friendsArray.optJSONObject(i)));
        }
        // One response refreshes all three shared friend caches, each under its own list's lock.
        synchronized (nelkanoFriends) {
          NelkanoMultiplayerClient.copyArray(friendsArray, nelkanoFriends);
        }
        synchronized (nelkanoFriendRequestsIn) {
          NelkanoMultiplayerClient.copyArray(friendsJson.optJSONArray("incoming"), nelkanoFriendRequestsIn);
        }
        synchronized (nelkanoFriendRequestsOut) {
          NelkanoMultiplayerClient.copyArray(friendsJson.optJSONArray("outgoing"), nelkanoFriendRequestsOut);
        }
        // Recording the load time and clearing the error marks the shared cache as freshly loaded.
        nelkanoFriendsLoadedAtMs = System.currentTimeMillis();
        nelkanoFriendsError = "";
        Log.d("NelkanoGbaLink", "manual dialog friends loaded count=" + loadedFriends.size());
        runOnUiThread(() -> {
          // If the user closed the dialog while loading, the result is dropped instead of touching
          // its views.
          if (!dialog.isShowing()) return;
          friends.clear();
          friends.addAll(loadedFriends);
          friendAdapter.clear();
          friendAdapter.addAll(friendLabels(friends));
          friendAdapter.notifyDataSetChanged();
          connect.setEnabled(!friends.isEmpty());
          status.setText(gbaCableLinkConnected() ? tr("Connected", "Conectado") : (friends.isEmpty() ? tr("No accepted friends available.", "No hay amigos aceptados disponibles.") : tr("Disconnected", "Desconectado")));
        });
      } catch (Exception e) {
        Log.w("NelkanoGbaLink", "manual dialog friends failed", e);
        runOnUiThread(() -> {
          if (!dialog.isShowing()) return;
          // The exception's own message is shown when there is one, otherwise a generic load
          // failure.
          status.setText(e.getMessage() == null ? tr("Could not load friends.", "No se pudieron cargar los amigos.") : e.getMessage());
          connect.setEnabled(false);
        });
      }
    }, "nelkano-gba-link-dialog-friends").start();
  }

  // Uses the given friend uid, or polls for the first accepted friend when uid is not positive.
  private void debugConnectGbaCableLink(final int uid, final String role) {
    try {
      NelkanoFriend friend;
      if (uid > 0) {
        // Builds a placeholder friend from the uid alone, with only status and a debug name
        // filled, without asking the server.
        friend = new NelkanoFriend(uid, 0, "", "", "accepted", "debug-" + uid, "", "", "", "");
        Log.d("NelkanoGbaLink", "debug connect role=" + role + " friendUid=" + friend.uid + " source=intent");
      } else {
        // Polls once a second for up to 30 seconds, so about 30 attempts, until the server lists
        // any friend.
        long deadline = System.currentTimeMillis() + 30000L;
        Exception lastError = null;
        JSONObject firstFriend = null;
        while (System.currentTimeMillis() < deadline && firstFriend == null) {
          try {
            JSONArray friends = client().friends().optJSONArray("friends");
            firstFriend = friends != null && friends.length() > 0 ? friends.optJSONObject(0) : null;
            if (firstFriend != null) break;
          } catch (Exception e) {
            lastError = e;
          }
          Thread.sleep(1000L);
        }
        if (firstFriend == null) {
          // After a timeout, the last server error is thrown in preference to the generic
          // no-friends error.
          if (lastError != null) throw lastError;
          throw new IllegalStateException("debug connect: no accepted friends");
        }
        friend = NelkanoFriend.fromJson(firstFriend);
        Log.d("NelkanoGbaLink", "debug connect role=" + role + " friendUid=" + friend.uid);
      }
      final NelkanoFriend debugFriend = friend;
      // connectGbaCableLink updates status views, so it is handed to the UI thread.
      runOnUiThread(() -> connectGbaCableLink(debugFriend, role));
    } catch (Exception e) {
      Log.w("NelkanoGbaLink", "debug connect failed", e);
      runOnUiThread(() -> showStatus(e.getMessage()));
    }
  }

  private boolean gbaCableLinkConnected() {
    // Connected means both a live session object and a non-empty server session id.
    return gbaCableLinkSession != null && gbaCableLinkSessionId != null && !gbaCableLinkSessionId.isEmpty();
  }

  private void connectGbaCableLink(NelkanoFriend friend, String role) {
    // A null friend or a non-positive uid returns silently, with no status shown.
    if (friend == null || friend.uid <= 0) return;
    // With no active entry the hash is empty; otherwise it is the SHA-256 of the ROM file, sent
    // with every connect request.
    String romHash = activeEntry == null ? "" : sha256File(new File(activeEntry.path));
    Log.d("NelkanoGbaLink", "manual connect start role=" + role + " friendUid=" + friend.uid + " romHash=" + (romHash.length() > 12 ? romHash.substring(0, 12) : romHash));
    gbaCableLinkStatus = tr("Waiting for friend...", "Esperando al amigo...");
    showStatus(gbaCableLinkStatus);
    new Thread(() -> {
      try {
        NelkanoMultiplayerClient client = client();
        // Any earlier link and server session are cleaned up on this worker thread before polling,
        // since that cleanup may call the server.
        stopGbaCableLinkForReconnect(client);
        NelkanoGameSession session = null;
        // Polls every 300 ms for up to 60 seconds, about 200 requests, until the server reports a
        // ready session with a non-empty id.
        long deadline = System.currentTimeMillis() + 60000L;
        while (System.currentTimeMillis() < deadline) {
          session = NelkanoGameSession.fromJson(client.connectGameSession(friend.uid, role, "GBA", "LINK_CABLE", romHash), role, friend.uid);
          Log.d("NelkanoGbaLink", "manual connect poll role=" + role + " status=" + session.status + " ready=" + session.ready + " sessionId=" + session.sessionId);
          if (session.ready && !session.sessionId.isEmpty()) break;
          Thread.sleep(300L);
        }
        // Also catches the case where the last poll before the deadline was still not ready; the
        // message reaches the user through the catch below.
        if (session == null || !session.ready || session.sessionId.isEmpty()) {
          throw new IllegalStateException(tr("The other player did not connect in time.", "El otro jugador no conecto a tiempo."));
        }
        final String sessionId = session.sessionId;
        // The transport is built and started on the UI thread.
        runOnUiThread(() -> {
          gbaCableLinkStatus = tr("Opening WebRTC cable...", "Abriendo cable WebRTC...");
          showStatus(gbaCableLinkStatus);
          Log.d("NelkanoGbaLink", "manual connect matched role=" + role + " sessionId=" + sessionId);
          startGbaCableTransport(client, sessionId, role);
        });
      } catch (Exception e) {
        Log.w("NelkanoGbaLink", "manual connect failed role=" + role + " friendUid=" + friend.uid, e);
        runOnUiThread(() -> {
          gbaCableLinkStatus = e.getMessage();
          showStatus(gbaCableLinkStatus);
        });
      }
    }, "nelkano-gba-link-connect").start();
  }

  /**
   * Works like stopGbaCableLink but closes the server session synchronously on the caller's
   * thread. With no current id, it closes whatever id the lease remembered instead.
   */
  private void stopGbaCableLinkForReconnect(NelkanoMultiplayerClient client) {
    GbaCableLinkSession previous = gbaCableLinkSession;
    String previousSessionId = gbaCableLinkSessionId;
    // The fields are cleared before close, so gbaCableLinkConnected already reports false while
    // the old session shuts down.
    gbaCableLinkSession = null;
    gbaCableLinkSessionId = "";
    if (previous != null) previous.close();
    if (!hasNelkanoAccount()) return;
    NelkanoServerSessionLease lease = gbaCableServerSessionLease();
    try {
      if (previousSessionId != null && !previousSessionId.isEmpty()) {
        lease.close(previousSessionId, client::closeGameSession);
      } else {
        lease.closeRemembered(client::closeGameSession);
      }
    } catch (Exception e) {
      Log.w("NelkanoGbaLink", "could not clean previous server session before reconnect", e);
    }
  }

  private NelkanoServerSessionLease gbaCableServerSessionLease() {
    // The lease is stored in private activity preferences under the "gba-cable" key and the
    // account email, so each account tracks its own session id.
    return NelkanoServerSessionLease.forPreferences(getPreferences(MODE_PRIVATE), "gba-cable", nelkanoAccountEmail);
  }

  private void startGbaCableTransport(NelkanoMultiplayerClient client, String sessionId, String role) {
    // Tears down any current link first, which also starts an asynchronous server close of the old
    // id.
    stopGbaCableLink();
    gbaCableLinkSessionId = sessionId == null ? "" : sessionId;
    // Remembering the id lets a later reconnect close this server session even if it was never
    // stopped.
    gbaCableServerSessionLease().remember(gbaCableLinkSessionId);
    GbaCableLinkSession session = new GbaCableLinkSession(gbaHandle, role, null);
    WebRtcGameLinkSession transport = new WebRtcGameLinkSession(this, role, new NelkanoGameSignalingAdapter(client, sessionId), session);
    // The two objects refer to each other: the transport receives the session when it is built,
    // and the session receives the transport through this setter.
    session.setTransport(transport);
    gbaCableLinkSession = session;
    // The session starts before the transport, so it exists before any link traffic arrives.
    session.start();
    transport.start();
  }

  @Override
  void stopGbaCableLink() {
    // Closes the local link at once, then closes the server session on a separate thread so the
    // caller is not blocked by the network.
    GbaCableLinkSession previous = gbaCableLinkSession;
    String previousSessionId = gbaCableLinkSessionId;
    gbaCableLinkSession = null;
    gbaCableLinkSessionId = "";
    if (previous != null) previous.close();
    // With no session id or no account, there is no server session to close.
    if (previousSessionId == null || previousSessionId.isEmpty() || !hasNelkanoAccount()) return;
    NelkanoServerSessionLease lease = gbaCableServerSessionLease();
    new Thread(() -> {
      try {
        NelkanoMultiplayerClient client = client();
        lease.close(previousSessionId, client::closeGameSession);
      } catch (Exception e) {
        Log.w("NelkanoGbaLink", "could not close server session " + previousSessionId, e);
      }
    }, "nelkano-gba-link-close").start();
  }

  @Override
  void debugConnectGbaCableLinkFromIntent(String role, int friendUid) {}

}

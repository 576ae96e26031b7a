/*
 * Adds the online multiplayer layer to the main activity. A dialog lets the player pick an
 * accepted friend and a Host or Guest role. A background thread then polls the server for a
 * matching game session for up to 60 seconds, and the transport is started on the UI thread once
 * the session is ready. After that, a listener turns transport events into status text and overlay
 * updates, while a 250 ms loop posted on the content view publishes local presence and visual
 * assets. Stopping clears local state at once and closes the server session on a worker thread,
 * using a preferences-backed lease that remembers the session id; a running GBA game can also be
 * handed to the Pokemon Nelkano RPG Maker project with its party.
 */
package com.pelririo.nelkanoandroid;

import android.app.Dialog;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelririo.nelkano.online.protocol.NelkanoGamePacket;
import com.pelririo.nelkano.online.protocol.OnlineIdentity;
import com.pelririo.nelkano.online.protocol.OnlinePeer;
import com.pelririo.nelkano.online.protocol.OnlinePresence;
import com.pelririo.nelkano.online.protocol.OnlineVisualAsset;
import com.pelririo.nelkano.online.session.NelkanoOnlineSession;
import com.pelririo.nelkanoandroid.pokemon.gen3.PokemonGen3OnlineProfile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class MainActivityMultiplayerFeature extends MainActivityCableLinkFeature {
  /**
   * Delay between presence ticks; each tick reposts itself with this delay, so presence and visual
   * assets go out about four times per second while a session is current.
   */
  private static final long NELKANO_PRESENCE_UPDATE_MS = 250L;

  /**
   * Preference keys for the cached friends JSON and the normalized account email that wrote it;
   * the cache is read back only when that owner matches the signed-in account.
   */
  private static final String ONLINE_FRIENDS_CACHE_JSON = "nelkano-online-friends-json";
  private static final String ONLINE_FRIENDS_CACHE_OWNER = "nelkano-online-friends-owner";

  @Override
  void showNelkanoOnlineDialog() {
    // Preconditions in order: a game must be running, its ROM must support the online layer, and
    // an account must exist, otherwise the login dialog opens instead.
    if (activeEntry == null || activeSystem == ActiveSystem.NONE) {
      showStatus(tr("Start a game first.", "Inicia un juego primero."));
      return;
    }
    if (!supportsNelkanoOnlineLayer()) {
      showStatus(
          tr(
              "Nelkano Online V1 is only available for Pokemon Emerald-like GBA ROMs.",
              "Nelkano Online V1 solo esta disponible para ROMs GBA tipo Pokemon Esmeralda."));
      return;
    }
    if (!hasNelkanoAccount()) {
      showNelkanoLoginDialog();
      return;
    }
    final Dialog dialog = new Dialog(this);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    final LinearLayout root = vertical();
    root.setPadding(dp(18), dp(16), dp(18), dp(16));
    root.setBackground(
        DesignTokens.stroke(
            this, DesignTokens.COLOR_MODAL_BG, 8, DesignTokens.COLOR_MODAL_BORDER));

    final LinearLayout titleRow = horizontal();
    titleRow.setGravity(Gravity.CENTER_VERTICAL);
    titleRow.addView(
        titleText(tr("Nelkano Online", "Nelkano Online")),
        new LinearLayout.LayoutParams(0, dp(38), 1f));
    titleRow.addView(
        iconButton(R.drawable.ic_close, view -> dialog.dismiss()),
        new LinearLayout.LayoutParams(dp(36), dp(36)));
    root.addView(titleRow, new LinearLayout.LayoutParams(-1, dp(42)));

    // Backs the spinner: the selected spinner position is used as an index into this list, so the
    // list and the adapter are always refilled together.
    final List<NelkanoFriend> friends = new ArrayList<>();
    final Spinner friendSpinner = new Spinner(this);
    final ArrayAdapter<String> friendAdapter = darkSpinnerAdapter(new ArrayList<String>());
    friendSpinner.setAdapter(friendAdapter);
    friendSpinner.setBackground(
        DesignTokens.fill(this, DesignTokens.COLOR_INPUT_BG, 8));
    root.addView(friendSpinner, new LinearLayout.LayoutParams(-1, dp(48)));
    addVerticalGap(root, 8);

    final Spinner roleSpinner = new Spinner(this);
    roleSpinner.setAdapter(
        darkSpinnerAdapter(new String[] {tr("Host", "Host"), tr("Guest", "Invitado")}));
    // Preselects the role of the current online session, showing Host whenever that role is not
    // exactly "guest".
    roleSpinner.setSelection("guest".equals(nelkanoOnline.role()) ? 1 : 0);
    roleSpinner.setBackground(
        DesignTokens.fill(this, DesignTokens.COLOR_INPUT_BG, 8));
    root.addView(roleSpinner, new LinearLayout.LayoutParams(-1, dp(48)));
    addVerticalGap(root, 10);

    final TextView status = mutedText(onlineStatusLabel());
    root.addView(status, new LinearLayout.LayoutParams(-1, dp(42)));
    final View connect =
        pillAction(
            tr("Connect online layer", "Conectar capa online"),
            view -> {
              if (friends.isEmpty()) {
                status.setText(
                    tr("No accepted friends available.", "No hay amigos aceptados disponibles."));
                return;
              }
              // getSelectedItemPosition returns -1 when nothing is selected, and Math.max turns
              // that into the first friend instead of an index error.
              final NelkanoFriend friend =
                  friends.get(Math.max(0, friendSpinner.getSelectedItemPosition()));
              // Position 0 maps to "host" because the role adapter lists Host first and Guest
              // second.
              final String role =
                  roleSpinner.getSelectedItemPosition() == 0 ? "host" : "guest";
              dialog.dismiss();
              // When the running entry is the RPG Maker project, the RPG Maker path is used; it
              // pairs on a fixed compatibility key and attaches the RGSS bridge.
              if (activePokemonNelkanoRpgMaker()) {
                connectNelkanoRpgMaker(friend, role);
              } else {
                connectNelkanoOnline(friend, role);
              }
            });
    // The shared list is copied under its lock because the background friends fetch rewrites it;
    // if it is still empty, the per-account cache fills the spinner before the network answers.
    synchronized (nelkanoFriends) {
      friends.addAll(nelkanoFriends);
    }
    if (friends.isEmpty()) {
      friends.addAll(cachedOnlineFriends());
    }
    friendAdapter.addAll(friendLabels(friends));
    friendAdapter.notifyDataSetChanged();
    // With no friends the connect button starts disabled; loadOnlineDialogFriends enables it once
    // the fetch returns at least one friend.
    connect.setEnabled(!friends.isEmpty());
    root.addView(connect, new LinearLayout.LayoutParams(-1, dp(46)));
    addVerticalGap(root, 8);

    final View nelkanoRpg = pillAction("Pokémon Nelkano", view -> {
      dialog.dismiss();
      openPokemonNelkanoRpgMaker();
    });
    // Hidden while the RPG Maker project itself is running, since the handoff starts from a GBA
    // game.
    nelkanoRpg.setVisibility(activePokemonNelkanoRpgMaker() ? View.GONE : View.VISIBLE);
    root.addView(nelkanoRpg, new LinearLayout.LayoutParams(-1, dp(46)));
    addVerticalGap(root, 8);

    final View disconnect =
        pillAction(
            tr("Disconnect", "Desconectar"),
            view -> {
              stopNelkanoOnline();
              status.setText(onlineStatusLabel());
              connect.setEnabled(!friends.isEmpty());
            });
    // Visibility is decided once when the dialog opens; pressing Disconnect updates the status and
    // connect button but leaves this button shown.
    disconnect.setVisibility(nelkanoOnline.connected() ? View.VISIBLE : View.GONE);
    root.addView(disconnect, new LinearLayout.LayoutParams(-1, dp(46)));
    attachGamepadDialog(dialog, root, null);

    dialog.setContentView(root);
    dialog.show();
    // Repeats every 250 ms while the dialog is visible and stops rescheduling once it is not; the
    // dismiss listener also removes a pending tick. The label is only rewritten while connected,
    // so a "no friends" or error message stays put when disconnected.
    final Runnable statusTick = new Runnable() {
      @Override
      public void run() {
        if (!dialog.isShowing()) return;
        if (nelkanoOnline.connected()) {
          status.setText(onlineStatusLabel());
        }
        status.postDelayed(this, 250L);
      }
    };
    status.post(statusTick);
    dialog.setOnDismissListener(ignored -> status.removeCallbacks(statusTick));
    final Window window = dialog.getWindow();
    if (window != null) {
      window.setBackgroundDrawableResource(android.R.color.transparent);
      // Width is the smaller of the screen width minus 32 dp and 480 dp; on a 360 dp wide screen
      // that gives 328 dp.
      window.setLayout(
          Math.min(getResources().getDisplayMetrics().widthPixels - dp(32), dp(480)),
          WindowManager.LayoutParams.WRAP_CONTENT);
    }
    // The friends request is a network call, so it runs on its own thread and posts results back
    // through runOnUiThread.
    new Thread(
            () -> loadOnlineDialogFriends(dialog, friends, friendAdapter, connect, status),
            "nelkano-online-dialog-friends")
        .start();
  }

  /** Hands the running GBA trainer and party over to the Pokemon Nelkano RPG Maker project. */
  @Override
  protected final void openPokemonNelkanoRpgMaker() {
    // Needs a live GBA core handle because the trainer and party are read from the running game.
    if (activeSystem != ActiveSystem.GBA || activeEntry == null || gbaHandle == 0L) {
      showStatus(tr("Start a compatible Pokemon GBA game first.",
          "Inicia primero un juego Pokemon GBA compatible."));
      return;
    }
    final RomEntry target = pokemonNelkanoRpgMakerEntry();
    if (target == null) {
      showStatus(tr("Import Pokemon Nelkano into the RPG Maker library first.",
          "Importa primero Pokemon Nelkano en la biblioteca de RPG Maker."));
      return;
    }
    final PokemonGen3OnlineProfile profile = activePokemonGen3OnlineProfile();
    try {
      // prepare works under coreLock with the live GBA handle and the active profile, writes into
      // the files directory and returns the family, source state and party size; the first two are
      // kept on nelkanoMigrationSession together with the origin entry.
      final PokemonNelkanoLaunchCoordinator.PreparedLaunch prepared =
          pokemonNelkanoLauncher.prepare(
              coreLock,
              gbaHandle,
              profile,
              getFilesDir(),
              target,
              new File(activeEntry.path),
              currentRomName,
              onlineRomProfileHash);
      nelkanoMigrationSession.originEntry = activeEntry;
      nelkanoMigrationSession.originFamily = prepared.family;
      nelkanoMigrationSession.originState = prepared.sourceState;
      showStatus(tr("Opening Pokemon Nelkano with ", "Abriendo Pokemon Nelkano con ")
          + prepared.partySize + " Pokemon.");
      // Records whether an online session was running at handoff; the catch block resets it so a
      // failed launch never leaves it set.
      nelkanoOnlineRpgMakerHandoff = nelkanoOnline.connected();
      launchRom(target, null);
    } catch (Exception e) {
      nelkanoOnlineRpgMakerHandoff = false;
      Log.w("NelkanoMigration", "could not open RPG Maker migration", e);
      // This exact message gets a specific explanation; any other failure shows its raw message
      // after a generic prefix.
      if ("invalid GBA migration snapshot".equals(e.getMessage())) {
        showStatus(tr(
            "The trainer party could not be read from GBA memory.",
            "No se pudo leer el entrenador y su equipo desde la memoria GBA."));
      } else {
        showStatus(tr(
            "Could not prepare the RPG Maker session: ",
            "No se pudo preparar la sesion de RPG Maker: ")
            + e.getMessage());
      }
    }
  }

  private RomEntry pokemonNelkanoRpgMakerEntry() {
    // The library list is shared with other threads, so the project lookup runs under libraryLock.
    synchronized (libraryLock) {
      return pokemonNelkanoLauncher.findProject(library);
    }
  }

  /**
   * Runs on the dialog's worker thread: it parses the server list into a fresh list, also
   * overwrites the shared nelkanoFriends and the cache, then swaps the dialog's list on the UI
   * thread.
   */
  private void loadOnlineDialogFriends(
      Dialog dialog,
      List<NelkanoFriend> friends,
      ArrayAdapter<String> adapter,
      View connect,
      TextView status) {
    try {
      final JSONArray remoteFriends = client().friends().optJSONArray("friends");
      final List<NelkanoFriend> loaded = new ArrayList<>();
      NelkanoMultiplayerClient.copyArray(remoteFriends, loaded);
      synchronized (nelkanoFriends) {
        NelkanoMultiplayerClient.copyArray(remoteFriends, nelkanoFriends);
      }
      saveOnlineFriendsCache(remoteFriends);
      runOnUiThread(() -> {
        // The dialog may have been closed while the request ran, and in that case its views are
        // left alone.
        if (!dialog.isShowing()) return;
        friends.clear();
        friends.addAll(loaded);
        adapter.clear();
        adapter.addAll(friendLabels(friends));
        adapter.notifyDataSetChanged();
        connect.setEnabled(!friends.isEmpty());
        status.setText(
            friends.isEmpty()
                ? tr("No accepted friends available.", "No hay amigos aceptados disponibles.")
                : onlineStatusLabel());
      });
    } catch (Exception e) {
      runOnUiThread(() -> {
        if (!dialog.isShowing()) return;
        // On failure, friends already taken from memory or the cache stay usable; the error text
        // is shown and connect disabled only when that list is empty, with a fallback when the
        // exception has no message.
        if (friends.isEmpty()) {
          status.setText(e.getMessage() == null
              ? tr("Could not load friends.", "No se pudieron cargar los amigos.")
              : e.getMessage());
          connect.setEnabled(false);
        } else {
          status.setText(onlineStatusLabel());
          connect.setEnabled(true);
        }
      });
    }
  }

  private List<NelkanoFriend> cachedOnlineFriends() {
    final ArrayList<NelkanoFriend> friends = new ArrayList<>();
    // The owner is trimmed and lowercased, so a stored email differing only in case or surrounding
    // spaces still matches.
    final String owner = nelkanoAccountEmail == null
        ? ""
        : nelkanoAccountEmail.trim().toLowerCase(Locale.ROOT);
    // With no account, or a cache saved by a different account, an empty list is returned and the
    // spinner stays empty.
    if (owner.isEmpty()
        || !owner.equals(getPreferences(MODE_PRIVATE).getString(
            ONLINE_FRIENDS_CACHE_OWNER, ""))) {
      return friends;
    }
    try {
      final String raw = getPreferences(MODE_PRIVATE).getString(ONLINE_FRIENDS_CACHE_JSON, "");
      if (raw != null && !raw.isEmpty()) {
        NelkanoMultiplayerClient.copyArray(new JSONArray(raw), friends);
      }
    } catch (Exception e) {
      Log.w("NelkanoOnline", "could not read cached friends", e);
    }
    return friends;
  }

  private void saveOnlineFriendsCache(JSONArray friends) {
    final String owner = nelkanoAccountEmail == null
        ? ""
        : nelkanoAccountEmail.trim().toLowerCase(Locale.ROOT);
    // Nothing is stored without a signed-in account or when the server response had no "friends"
    // array.
    if (owner.isEmpty() || friends == null) return;
    getPreferences(MODE_PRIVATE)
        .edit()
        .putString(ONLINE_FRIENDS_CACHE_OWNER, owner)
        .putString(ONLINE_FRIENDS_CACHE_JSON, friends.toString())
        .apply();
  }

  private void connectNelkanoOnline(NelkanoFriend friend, String role) {
    // A missing friend or a non-positive uid is ignored without any status message.
    if (friend == null || friend.uid <= 0) return;
    if (!supportsNelkanoOnlineLayer()) {
      showStatus(
          tr(
              "Nelkano Online V1 is only available for Pokemon Emerald-like GBA ROMs.",
              "Nelkano Online V1 solo esta disponible para ROMs GBA tipo Pokemon Esmeralda."));
      return;
    }
    // The ROM file's SHA-256 identifies the game; a missing entry gives "", and a null or empty
    // hash stops the connect.
    final String sourceHash =
        activeEntry == null ? "" : sha256File(new File(activeEntry.path));
    if (sourceHash == null || sourceHash.isEmpty()) {
      showStatus(tr("Could not identify this ROM.", "No se pudo identificar esta ROM."));
      return;
    }
    final PokemonGen3OnlineProfile profile = activePokemonGen3OnlineProfile();
    // The server pairs players only when both send the same key, which comes from the active
    // profile or falls back to the raw file hash.
    final String romHash = onlineSessionCompatibilityKey(sourceHash);
    Log.d(
        "NelkanoOnline",
        "connect start role="
            + role
            + " friendUid="
            + friend.uid
            + " system="
            + onlineSystemLabel()
            + " profile="
            + activePokemonOnlineProfileLabel()
            + " profileId="
            + (profile == null ? "" : profile.profileId)
            + " romHash="
            + (romHash.length() > 12 ? romHash.substring(0, 12) : romHash));
    nelkanoOnlineStatus = tr("Waiting for friend...", "Esperando al amigo...");
    showStatus(nelkanoOnlineStatus);
    new Thread(
            () -> {
              try {
                final NelkanoMultiplayerClient client = client();
                // Clears any earlier local and server session before polling, so a stale session
                // is not reused.
                stopNelkanoOnlineForReconnect(client);
                // Polls every 300 ms until 60 s have passed; with request time included that is at
                // most about 200 attempts.
                final long deadline = System.currentTimeMillis() + 60_000L;
                NelkanoGameSession session = null;
                while (System.currentTimeMillis() < deadline) {
                  session =
                      NelkanoGameSession.fromJson(
                          client.connectGameSession(
                              friend.uid, role, onlineSystemLabel(), "ONLINE_LAYER", romHash),
                          role,
                          friend.uid);
                  Log.d(
                      "NelkanoOnline",
                      "connect poll role="
                          + role
                          + " status="
                          + session.status
                          + " ready="
                          + session.ready
                          + " sessionId="
                          + session.sessionId);
                  // Fails early as soon as the peer's role is known and conflicts, for example
                  // when both players chose Host.
                  if (!session.peerRole.isEmpty() && !session.hasCompatibleRoles()) {
                    throw new IllegalStateException(
                        tr(
                            "One player must be Host and the other Guest.",
                            "Un jugador debe ser Host y el otro Invitado."));
                  }
                  if (session.ready && !session.sessionId.isEmpty()) break;
                  Thread.sleep(300L);
                }
                // Reached when the deadline passes without a ready session that has an id.
                if (session == null || !session.ready || session.sessionId.isEmpty()) {
                  throw new IllegalStateException(
                      tr(
                          "The other player did not connect in time.",
                          "El otro jugador no conecto a tiempo."));
                }
                // Checked again after the loop because the peer's role may still have been empty
                // while polling.
                if (!session.hasCompatibleRoles()) {
                  throw new IllegalStateException(
                      tr(
                          "One player must be Host and the other Guest.",
                          "Un jugador debe ser Host y el otro Invitado."));
                }
                // Copied into finals for the lambda; the role used from here on comes from the
                // server's session, not the role that was requested.
                final String sessionIdFinal = session.sessionId;
                final long cursorFinal = session.cursor;
                final String roleFinal = session.role;
                runOnUiThread(
                    () ->
                        startNelkanoOnlineTransport(
                            client, sessionIdFinal, roleFinal, cursorFinal));
              } catch (Exception e) {
                Log.w("NelkanoOnline", "connect failed role=" + role
                    + " friendUid=" + friend.uid
                    + " romHash=" + (romHash.length() > 12 ? romHash.substring(0, 12) : romHash), e);
                runOnUiThread(
                    () -> {
                      // The exception message becomes the status; it may be null.
                      nelkanoOnlineStatus = e.getMessage();
                      showStatus(nelkanoOnlineStatus);
                    });
              }
            },
            "nelkano-online-connect")
        .start();
  }

  private String onlineSessionCompatibilityKey(String sourceRomHash) {
    // Prefers the stored profile and falls back to the current one; with neither, the raw hash is
    // used, and null becomes "".
    final PokemonGen3OnlineProfile profile =
        activePokemonOnlineProfile != null
            ? activePokemonOnlineProfile
            : activePokemonGen3OnlineProfile();
    return profile != null
        ? profile.compatibilityKey(sourceRomHash)
        : (sourceRomHash == null ? "" : sourceRomHash);
  }

  private void startNelkanoOnlineTransport(
      NelkanoMultiplayerClient client, String sessionId, String role, long cursor) {
    // Any existing session is stopped first, which also schedules a server close for it.
    stopNelkanoOnline();
    // Stores the new id in the lease so stopNelkanoOnlineForReconnect can close it through
    // closeRemembered when no local session id is known.
    onlineServerSessionLease().remember(sessionId);
    Log.d("NelkanoOnline", "transport start role=" + role + " sessionId=" + sessionId);
    final OnlinePresence presence = currentOnlinePresence(role);
    final NelkanoOnlineSession session =
        nelkanoOnline.start(client, sessionId, role, cursor, presence, onlineListener());
    startOnlinePresenceUpdates(session, role);
    refreshOnlineOverlay();
  }

  @Override
  void stopNelkanoOnline() {
    // stop returns the id of the session it ended, or null or empty when there was none.
    final String closedSessionId = nelkanoOnline.stop();
    nelkanoOnlineRpgMakerHandoff = false;
    nelkanoRgssOnline.detach(true);
    nelkanoOnlineStatus = "";
    nelkanoOnlineTransportState = "";
    nelkanoPresence.reset();
    refreshOnlineOverlay();
    // Local state is cleared in every case; a server close happens only when a session id came
    // back and an account exists.
    if (closedSessionId == null || closedSessionId.isEmpty() || !hasNelkanoAccount()) return;
    final NelkanoServerSessionLease lease = onlineServerSessionLease();
    // Waits 750 ms on a separate thread, then closes through the lease; if the thread is
    // interrupted it restores the interrupt flag and skips the close.
    new Thread(() -> {
      try {
        Thread.sleep(750L);
        final NelkanoMultiplayerClient client = client();
        lease.close(closedSessionId, client::closeGameSession);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      } catch (Exception e) {
        Log.w("NelkanoOnline", "could not close server session " + closedSessionId, e);
      }
    }, "nelkano-online-close").start();
  }

  /**
   * Variant used on the connect thread: it closes synchronously with the caller's client, touches
   * no views, and falls back to the remembered id when no local session was running. A failed
   * close is only logged, so the connect goes on.
   */
  private void stopNelkanoOnlineForReconnect(NelkanoMultiplayerClient client) {
    final String localSessionId = nelkanoOnline.stop();
    nelkanoOnlineRpgMakerHandoff = false;
    nelkanoRgssOnline.detach(true);
    nelkanoPresence.reset();
    nelkanoOnlineTransportState = "";
    if (!hasNelkanoAccount()) return;
    final NelkanoServerSessionLease lease = onlineServerSessionLease();
    try {
      if (localSessionId != null && !localSessionId.isEmpty()) {
        lease.close(localSessionId, client::closeGameSession);
      } else {
        lease.closeRemembered(client::closeGameSession);
      }
    } catch (Exception e) {
      Log.w("NelkanoOnline", "could not clean previous server session before reconnect", e);
    }
  }

  /**
   * The lease is scoped to the "online-layer" channel and the signed-in account email.
   */
  private NelkanoServerSessionLease onlineServerSessionLease() {
    return NelkanoServerSessionLease.forPreferences(
        getPreferences(MODE_PRIVATE), "online-layer", nelkanoAccountEmail);
  }

  private void connectNelkanoRpgMaker(NelkanoFriend friend, String role) {
    // Same handshake as connectNelkanoOnline, but the fixed system label and compatibility key let
    // two RPG Maker players match whatever ROM hash they have.
    if (friend == null || friend.uid <= 0 || !activePokemonNelkanoRpgMaker()) return;
    nelkanoOnlineStatus = tr("Waiting for friend in Pokemon Nelkano...",
        "Esperando al amigo en Pokemon Nelkano...");
    showStatus(nelkanoOnlineStatus);
    new Thread(() -> {
      try {
        final NelkanoMultiplayerClient client = client();
        stopNelkanoOnlineForReconnect(client);
        final long deadline = System.currentTimeMillis() + 60_000L;
        NelkanoGameSession session = null;
        while (System.currentTimeMillis() < deadline) {
          session = NelkanoGameSession.fromJson(
              client.connectGameSession(
                  friend.uid, role, "RPG_MAKER", "ONLINE_LAYER", "pokemon-nelkano-v1"),
              role,
              friend.uid);
          Log.d("NelkanoOnline", "direct RPG connect poll role=" + role
              + " status=" + session.status
              + " ready=" + session.ready
              + " sessionId=" + session.sessionId);
          if (!session.peerRole.isEmpty() && !session.hasCompatibleRoles()) {
            throw new IllegalStateException(tr(
                "One player must be Host and the other Guest.",
                "Un jugador debe ser Host y el otro Invitado."));
          }
          if (session.ready && !session.sessionId.isEmpty()) break;
          Thread.sleep(300L);
        }
        if (session == null || !session.ready || session.sessionId.isEmpty()) {
          throw new IllegalStateException(tr(
              "The other player did not connect in time.",
              "El otro jugador no conecto a tiempo."));
        }
        if (!session.hasCompatibleRoles()) {
          throw new IllegalStateException(tr(
              "One player must be Host and the other Guest.",
              "Un jugador debe ser Host y el otro Invitado."));
        }
        final NelkanoGameSession prepared = session;
        runOnUiThread(() -> {
          startNelkanoOnlineTransport(client, prepared.sessionId, prepared.role, prepared.cursor);
          // Must follow startNelkanoOnlineTransport, since that calls stopNelkanoOnline, which
          // detaches the RGSS bridge.
          nelkanoRgssOnline.attach();
        });
      } catch (Exception e) {
        Log.w("NelkanoOnline", "RPG Maker connect failed role=" + role, e);
        runOnUiThread(() -> {
          nelkanoOnlineStatus = e.getMessage();
          showStatus(nelkanoOnlineStatus);
        });
      }
    }, "nelkano-rpg-connect").start();
  }

  /**
   * Callbacks may arrive off the UI thread, so every view or status change goes through
   * runOnUiThread; game packets are the exception and go straight to the RGSS queue.
   */
  private NelkanoOnlineSession.Listener onlineListener() {
    return new NelkanoOnlineSession.Listener() {
      @Override
      public void onOnlineOpen() {
        runOnUiThread(
            () -> {
              Log.d(
                  "NelkanoOnline",
                  "open sessionId=" + nelkanoOnline.sessionId());
              nelkanoOnlineTransportState = "http-open";
              nelkanoOnlineStatus = tr("Waiting for the other player.", "Esperando al otro jugador.");
              showStatus(nelkanoOnlineStatus);
              refreshOnlineOverlay();
              // One-shot flag: cleared before opening, so the RPG Maker handoff runs at most once
              // per time it is set.
              if (debugOpenNelkanoAfterOnlineConnect && activeSystem == ActiveSystem.GBA) {
                debugOpenNelkanoAfterOnlineConnect = false;
                openPokemonNelkanoRpgMaker();
              }
            });
      }

      @Override
      public void onOnlineStateChanged(String state) {
        // Written on the callback thread; only "http-wait" and "http-open" change the status text,
        // and other states only update this field.
        nelkanoOnlineTransportState = state == null ? "" : state;
        if ("http-wait".equals(nelkanoOnlineTransportState)) {
          nelkanoOnlineStatus = tr("Reconnecting...", "Reconectando...");
          runOnUiThread(() -> showStatus(nelkanoOnlineStatus));
        } else if ("http-open".equals(nelkanoOnlineTransportState)) {
          runOnUiThread(
              () -> {
                nelkanoOnlineStatus = onlineStatusLabel();
                showStatus(nelkanoOnlineStatus);
                refreshOnlineOverlay();
              });
        }
      }

      @Override
      public void onOnlinePeersChanged(List<OnlinePeer> peers) {
        Log.d(
            "NelkanoOnline",
            "peers count=" + (peers == null ? 0 : peers.size()));
        runOnUiThread(
            () -> {
              nelkanoOnlineStatus = onlineStatusLabel();
              refreshOnlineOverlay(peers);
            });
      }

      @Override
      public void onOnlineGamePacket(NelkanoGamePacket packet) {
        if (packet == null) return;
        nelkanoRgssOnline.enqueue(packet);
      }

      @Override
      public void onOnlineVisualAsset(OnlineVisualAsset asset) {
        runOnUiThread(
            () -> {
              if (onlineOverlayView != null) onlineOverlayView.acceptVisualAsset(asset);
            });
      }

      @Override
      public void onOnlineError(String reason) {
        runOnUiThread(
            () ->
                showStatus(reason == null ? tr("Online error.", "Error online.") : reason));
      }

      @Override
      public void onOnlineClosed(String reason) {
        runOnUiThread(
            () -> {
              Log.d("NelkanoOnline", "closed reason=" + reason);
              nelkanoOnlineTransportState = "http-closed";
              // stopNelkanoOnline is not called here, so this path schedules no server close and
              // the lease keeps its id.
              nelkanoOnline.markTransportClosed();
              nelkanoRgssOnline.detach(true);
              refreshOnlineOverlay();
              showStatus(
                  reason == null ? tr("Online closed.", "Online cerrado.") : reason);
            });
      }
    };
  }

  private void refreshOnlineOverlay() {
    final NelkanoOnlineSession session = nelkanoOnline.session();
    // With no session an empty peer list is passed, which clears the overlay's peers.
    refreshOnlineOverlay(session == null ? new ArrayList<OnlinePeer>() : session.peers());
  }

  private void refreshOnlineOverlay(List<OnlinePeer> peers) {
    if (onlineOverlayView == null) return;
    // The overlay shows only for a connected session on GBA; otherwise the local presence is
    // cleared.
    final boolean visible = nelkanoOnline.connected() && activeSystem == ActiveSystem.GBA;
    onlineOverlayView.setVisibility(visible ? View.VISIBLE : View.GONE);
    onlineOverlayView.setLocalPresence(visible ? currentOnlinePresence("local") : null);
    onlineOverlayView.setPeers(peers);
  }

  private void startOnlinePresenceUpdates(NelkanoOnlineSession session, String role) {
    // Without a session or content view no loop starts.
    if (session == null || content == null) return;
    content.postDelayed(
        new Runnable() {
          @Override
          public void run() {
            // Compares by identity, so the loop ends for good once the session is stopped or
            // replaced.
            if (nelkanoOnline.session() != session) return;
            // Outside GBA the loop keeps rescheduling but sends nothing.
            if (activeSystem == ActiveSystem.GBA) {
              final OnlinePresence presence = currentOnlinePresence(role);
              session.updatePresence(presence);
              final OnlineVisualAsset asset =
                  nelkanoPresence.visualAsset(session.localPeerId());
              // The asset is marked published only when sendVisualAsset returns true.
              if (asset != null && session.sendVisualAsset(asset)) {
                nelkanoPresence.markVisualAssetPublished();
              }
              if (onlineOverlayView != null) onlineOverlayView.setLocalPresence(presence);
            }
            content.postDelayed(this, NELKANO_PRESENCE_UPDATE_MS);
          }
        },
        NELKANO_PRESENCE_UPDATE_MS);
  }

  private OnlinePresence currentOnlinePresence(String role) {
    final String player =
        nelkanoAccountName == null || nelkanoAccountName.trim().isEmpty()
            ? "Nelkano"
            : nelkanoAccountName.trim();
    // The id joins the device id and role, so host and guest on one device get different ids; a
    // null role becomes "peer".
    final String id =
        androidDeviceId() + "-" + (role == null ? "peer" : role);
    // Fixed positions: Guest gets 0.78, 0.24 and any other role gets 0.22, 0.20.
    final float x = "guest".equalsIgnoreCase(role) ? 0.78f : 0.22f;
    final float y = "guest".equalsIgnoreCase(role) ? 0.24f : 0.20f;
    final PokemonGen3OnlineProfile profile = activePokemonGen3OnlineProfile();
    final String romHash = onlineRomProfileHash == null ? "" : onlineRomProfileHash;
    return nelkanoPresence.snapshot(
        new OnlineIdentity(id, player, onlineSystemLabel(), currentRomName, romHash),
        running ? "playing" : "paused",
        x,
        y,
        activeSystem == ActiveSystem.GBA && activeEntry != null,
        gbaHandle,
        profile,
        "#a414ff",
        activeEntry == null ? null : new File(activeEntry.path),
        romHash);
  }

  /**
   * Prefers the entry type's short name and falls back to the system enum name; it is "" when
   * neither exists.
   */
  private String onlineSystemLabel() {
    if (activeEntry != null) return activeEntry.type.shortName;
    return activeSystem == null ? "" : activeSystem.name();
  }

  /**
   * Builds strings like "Host · Waiting for player (1/2)" when no peer is present and "Guest ·
   * Connected (2/2)" once one is.
   */
  private String onlineStatusLabel() {
    if (!nelkanoOnline.connected()) {
      return tr("Disconnected", "Desconectado");
    }
    final String role =
        "guest".equals(nelkanoOnline.role()) ? tr("Guest", "Invitado") : tr("Host", "Host");
    // The reconnecting state is checked before the peer count, so it wins even when peers are
    // still listed.
    if ("http-wait".equals(nelkanoOnlineTransportState)) {
      return role + " \u00b7 " + tr("Reconnecting...", "Reconectando...");
    }
    if (nelkanoOnline.peers().isEmpty()) {
      return role + " \u00b7 " + tr("Waiting for player (1/2)", "Esperando jugador (1/2)");
    }
    return role + " \u00b7 " + tr("Connected (2/2)", "Conectado (2/2)");
  }

  /**
   * Debug connection path: unless targeting RPG Maker, waits up to 15 s for the online profile,
   * then connects to the given friend uid or, if none, to the first accepted friend.
   */
  private void debugConnectNelkanoOnline(boolean rgssRpgMaker, int debugFriendUid, String debugRole) {
    try {
      if (!rgssRpgMaker) {
        final long pokemonReadyDeadline = System.currentTimeMillis() + 15_000L;
        while (System.currentTimeMillis() < pokemonReadyDeadline
            && !supportsNelkanoOnlineLayer()) {
          Thread.sleep(250L);
        }
        if (!supportsNelkanoOnlineLayer()) {
          throw new IllegalStateException(
              "debug online connect: online profile not ready");
        }
      }
      final NelkanoFriend friend;
      if (debugFriendUid > 0) {
        friend =
            new NelkanoFriend(
                debugFriendUid, 0, "", "", "accepted", "debug-" + debugFriendUid, "", "", "", "");
        Log.d(
            "NelkanoOnline",
            "debug connect role="
                + debugRole
                + " friendUid="
                + friend.uid
                + " source=intent");
      } else {
        final JSONArray friends = client().friends().optJSONArray("friends");
        final JSONObject first = friends == null || friends.length() == 0 ? null : friends.optJSONObject(0);
        if (first == null) {
          throw new IllegalStateException("debug online connect: no accepted friends");
        }
        friend = NelkanoFriend.fromJson(first);
        Log.d("NelkanoOnline", "debug connect role=" + debugRole + " friendUid=" + friend.uid);
      }
      runOnUiThread(
          () ->
              {
                if (rgssRpgMaker) connectNelkanoRpgDebug(friend, debugRole);
                else connectNelkanoOnline(friend, debugRole);
              });
    } catch (Exception e) {
      Log.w("NelkanoOnline", "debug connect failed", e);
      runOnUiThread(() -> showStatus(e.getMessage()));
    }
  }

  private void connectNelkanoRpgDebug(NelkanoFriend friend, String role) {}

  @Override
  void debugConnectNelkanoOnlineFromIntent(String role, int friendUid) {}
}

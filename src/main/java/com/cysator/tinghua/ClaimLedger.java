/*
 * Stores claim receipts as JSON arrays, one preference key per scope, through a ReceiptJournal
 * whose storage and metadata callbacks are defined here. Retained entries go to the edition's
 * revoked store and the others to its recovery store. The constructor first deletes the
 * unversioned stores. Every read then drops entries whose questionId is not current, and put
 * rejects such entries outright.
 */
package com.cysator.tinghua;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Persists playback claim receipts per scope in the current edition's
 * preference stores, keeping only entries for current questions.
 */
final class ClaimLedger {
  /**
   * If either store cannot be deleted, this throws, and because the constructor calls it first, no
   * ledger is created.
   */
  static void clearPreviousEdition(Context context) {
    String[] previous = {"playback-revoked", "playback-recovery"};
    for (String name : previous) {
      if (!context.deleteSharedPreferences(name)) {
        throw new IllegalStateException("旧题库收听记录无法清理，请稍后再试。");
      }
    }
  }

  private final ReceiptJournal<JSONObject> journal;

  ClaimLedger(Context context) {
    clearPreviousEdition(context);
    journal = new ReceiptJournal<>(new ReceiptJournal.Storage<JSONObject>() {
      // The retained flag picks the store, and the scope is used as the preference key.
      public List<JSONObject> read(String scope, boolean retained) {
        ArrayList<JSONObject> values = new ArrayList<>();
        try {
          JSONArray array = new JSONArray(context.getSharedPreferences(
              retained ? CatalogEpoch.REVOKED_STORE : CatalogEpoch.RECOVERY_STORE,
              Context.MODE_PRIVATE).getString(scope, "[]"));
          for (int i = 0; i < array.length(); i++) {
            JSONObject value = array.optJSONObject(i);
            if (value != null
                && CatalogEpoch.currentQuestion(value.optString("questionId"))) {
              values.add(value);
            }
          }
        } catch (Exception ignored) {}
        return values;
      }

      public void write(String scope, boolean retained, List<JSONObject> values) {
        // commit writes synchronously and reports failure. A false result becomes an exception, so
        // callers never assume an unsaved write.
        if (!context.getSharedPreferences(retained ? CatalogEpoch.REVOKED_STORE
            : CatalogEpoch.RECOVERY_STORE, Context.MODE_PRIVATE).edit().putString(
            scope, new JSONArray(values).toString()).commit()) {
          throw new IllegalStateException("本次收听状态无法安全保存，请稍后再试。");
        }
      }
    }, new ReceiptJournal.Metadata<JSONObject>() {
      // The receipt's claimId, or an empty string when it is missing.
      public String id(JSONObject value) {
        return value.optString("claimId");
      }

      public boolean terminal(JSONObject value) {
        // A receipt without the flag counts as non-terminal.
        return value.optBoolean("terminalAuthorization");
      }
    }, 12, 16);
  }

  /**
   * Returns only the journal's active entries; terminal ones come from the method below.
   */
  JSONArray read(String scope) {
    return new JSONArray(journal.active(scope));
  }

  JSONArray terminal(String scope) {
    return new JSONArray(journal.terminal(scope));
  }

  void put(String scope, JSONObject value) {
    if (!CatalogEpoch.currentQuestion(value.optString("questionId"))) {
      throw new IllegalArgumentException("旧题库收听记录已失效。");
    }
    // A false result from the journal becomes an exception instead of silently dropping the
    // receipt.
    if (!journal.put(scope, value)) {
      throw new IllegalStateException("待确认的收听记录较多，请先在设置中确认。");
    }
  }

  void remove(String scope, String id) {
    journal.remove(scope, id);
  }

  void clear(String scope) {
    journal.clear(scope);
  }
}

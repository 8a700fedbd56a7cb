package com.mimetec.permission;

import java.util.UUID;

/** Pure permission rules (unit-testable without Forge). */
public final class PermissionPolicy {

    private PermissionPolicy() {
    }

    /** Admins may modify any player; everyone else only themselves, if allowed. */
    public static boolean canModifyLocation(UUID actor, UUID subject, boolean actorIsAdmin, boolean selfAllowed) {
        // Admins short-circuit, so selfAllowed and a null actor do not matter for them.
        if (actorIsAdmin) {
            return true;
        }
        // A null actor never passes without admin rights.
        return actor != null && actor.equals(subject) && selfAllowed;
    }

    /** Admins may inspect any player; everyone else only themselves. */
    public static boolean canViewLocation(UUID viewer, UUID subject, boolean viewerIsAdmin) {
        return viewerIsAdmin || (viewer != null && viewer.equals(subject));
    }

    /** Op-level baseline: a source with at least {@code requiredLevel} passes. */
    public static boolean hasOpLevel(int sourceLevel, int requiredLevel) {
        // An equal level passes: a source at level 2 meets a requirement of 2.
        return sourceLevel >= requiredLevel;
    }
}

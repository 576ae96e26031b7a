package core.nes.profile;

/**
 * Consola para la que corre el juego. El id se guarda en los estados.
 */
public enum NesProfile {
    NES("nes"),
    FAMICOM("famicom");

    private final String stateId;

    NesProfile(String stateId) {
        this.stateId = stateId;
    }

    public String stateId() {
        return stateId;
    }

    public static NesProfile fromStateId(String stateId) {
        for (NesProfile profile : values()) {
            if (profile.stateId.equals(stateId)) {
                return profile;
            }
        }
        throw new IllegalArgumentException("Perfil NES desconocido: " + stateId);
    }
}

/**
 * Representation of a single client-to-server command.
 * The {@link ClientCommand#toString()} method returns the instruction
 * without a line terminator.
 *
 */
public final class ClientCommand {
    /**
     * The type of this command.
     */
    private final Type type;
    /**
     * Invariant enforced by the constructor: param1 is non-null only when param0 is non-null, so
     * the parameters are always a prefix.
     */
    private final String param0;
    private final String param1;

    /**
     * Optional payload for this command.
     * Always null when {@link Type#allowsPayload(Type) Type.allowsPayload(type)} is false.
     */
    private final String payload;

    /**
     * All possible client-to-server command types.
     */
    public enum Type {
        /**
         * Constant names are the protocol words: toString writes type.toString() and the parser
         * maps words back with valueOf, so renaming a constant changes the wire format.
         */
        CONNECT, NICK, CREATE, JOIN, NAMES,
        MESG, LEAVE, KICK, QUIT, INVITE,
        ERROR;

        /**
         * Returns the number of space-separated command parameters that must, or are allowed,
         * to be included for the given type.
         * @param type Command type
         * @return Number of parameters acceptable for the type
         */
        public static int getNumParams(Type type) {
            // This is the exact count the constructor demands, not a maximum. For example, JOIN
            // with zero or two parameters is rejected.
            switch (type) {
                case CONNECT:
                case QUIT:
                    return 0;
                case CREATE:
                case KICK:
                case INVITE:
                    // 1st parameter for channel name, 2nd parameter for user to kick/invite
                    return 2;
                default:
                    return 1;
            }
        }

        /**
         * Returns whether the given command type allows an associated payload.
         * @param type {@code Type} of command to be checked for allowability
         * @return True if the type allows a payload
         */
        public static boolean allowsPayload(Type type) {
            // Types outside this set must have a null payload, or the constructor throws.
            switch (type) {
                case KICK:
                case MESG:
                case ERROR:
                case LEAVE:
                case NAMES:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Returns whether the type must carry a payload. MESG and NAMES are a subset of
         * allowsPayload, so a required payload is always also allowed.
         */
        public static boolean requiresPayload(Type type) {
            switch (type) {
                case MESG:
                case NAMES:
                    return true;
            }

            return false;
        }
    }

    /**
     * Creates a new client command with the given type and (nullable) parameters, and optional payload.
     * @param type Type of command to create
     * @param param0 First parameter, or null if {@link Type#getNumParams(Type) getNumParams(type)} == 0
     * @param param1 Second parameter, or null if {@link Type#getNumParams(Type) getNumParams(type)} <= 1
     * @param payload Payload, or null if {@link Type#allowsPayload(Type) allowsPayload(type)} is false
     */
    public ClientCommand(Type type, String param0, String param1, String payload) {
        // Checked first because the later checks and the error messages built from toString
        // dereference type.
        if (type == null)
            throw new IllegalArgumentException("type must be non-null");
        this.type = type;

        // Fields are set before validation so the error messages, which use this.toString(), show
        // the rejected values.
        this.param0 = param0;
        this.param1 = param1;
        this.payload = payload;

        // Must run before the count check: getParameterCount reports (null, "x") as zero
        // parameters and would hide the bad shape.
        if (this.param0 == null && this.param1 != null)
            throw new IllegalArgumentException("param1 should be null when param0 is null, in command " + this);

        // For example, CREATE needs both parameters: ("general", null) gives a count of 1 against
        // the required 2 and throws.
        if (getParameterCount() != Type.getNumParams(this.type))
            throw new IllegalArgumentException("Invalid number of parameters for command " + this);

        // If this command does not allow payloads, make sure payload is null
        // If this command requires a payload, make sure payload is non-null
        if ((payload != null && !Type.allowsPayload(type)) || (payload == null && Type.requiresPayload(type)))
            throw new IllegalArgumentException("Invalid payload for command " + this);
    }

    /**
     * Convenience constructor for a command without parameters.
     * @param type Type of command to create
     * @param payload Payload for the command
     */
    public ClientCommand(Type type, String payload) {
        // Only CONNECT and QUIT take zero parameters, so any other type passed here throws.
        this(type, null, null, payload);
    }

    /**
     * Returns the {@code Type} representing this command.
     * @return Type representing this command
     */
    public Type getType() {
        return type;
    }

    /**
     * Returns the nth space-separated parameter of this command.
     * @param index Index of the parameter to return (0-based)
     * @return Parameter at given index
     * @throws IllegalArgumentException If this command does not have that many parameters
     */
    public String getParameter(int index) {
        // Bounds come from the parameters actually present, so index 1 is rejected on a
        // one-parameter command.
        if (index < 0 || index >= getParameterCount())
            throw new IllegalArgumentException("Cannot access parameter " + index + " from command " + this);

        // Index 1 is only reached when both parameters are present.
        if (index == 0)
            return param0;
        else
            return param1;
    }

    /**
     * Returns the number of parameters in this command.
     * @return Number of non-null parameters
     */
    public int getParameterCount() {
        // If param0 is null, param1 should also be null and there are zero parameters.
        // If param1 is null and param0 is non-null, there is exactly one parameter.
        // If param1 is non-null, there are exactly two parameters.
        return param0 == null ? 0 : (param1 == null ? 1 : 2);
    }

    /**
     * Returns the payload of this command, or null if {@link Type#allowsPayload(Type) Type.allowsPayload(getType())}
     * returns false.
     * @return Payload of the command, or null if there is none
     */
    public String getPayload() {
        return payload;
    }

    /**
     * Returns true if the given object represents an identical command.
     * @param o Object to which this object should be compared
     * @return True if the given object represents an identical command
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ClientCommand command = (ClientCommand) o;

        if (type != command.type) return false;
        // Null-safe comparison: two null parameters count as equal.
        if (param0 != null ? !param0.equals(command.param0) : command.param0 != null) return false;
        if (param1 != null ? !param1.equals(command.param1) : command.param1 != null) return false;
        if (payload != null ? !payload.equals(command.payload) : command.payload != null) return false;

        return true;
    }

    /**
     * Returns an appropriate hash code for this command.
     * @return Appropriate hash code for this command
     */
    @Override
    public int hashCode() {
        // Enum hash codes are identity-based, so this value can differ between JVM runs; only the
        // agreement with equals is guaranteed.
        int result = type.hashCode();
        result = 31 * result + (param0 != null ? param0.hashCode() : 0);
        result = 31 * result + (param1 != null ? param1.hashCode() : 0);
        result = 31 * result + (payload != null ? payload.hashCode() : 0);
        return result;
    }

    /**
     * Concatenates parameters together with spaces and returns the resulting string.
     * @return Concatenation of all parameters
     */
    private String joinParameters() {
        // Produces "general" for one parameter and "general 1" for two, with no leading or
        // trailing space.
        StringBuilder builder = new StringBuilder();
        if (param0 != null) {
            builder.append(param0);
        }
        if (param1 != null) {
            builder.append(" ");
            builder.append(param1);
        }
        return builder.toString();
    }

    /**
     * Returns the protocol representation of this command,
     * this is equivalent to the original command string.
     * @return Protocol representation of this command
     */
    @Override
    public String toString() {
        // The payload follows a ':' and may contain spaces, while parameters are space-delimited.
        // For example, MESG with "general" and "hi there" gives "MESG general :hi there".
        String parameters = joinParameters();
        boolean noParams = getParameterCount() == 0;

        if (noParams && payload == null) {
            // Bare type word, as for CONNECT or QUIT.
            return type.toString();
        } else if (noParams) {
            return String.format("%s :%s", type.toString(), payload);
        } else if (payload == null) {
            return String.format("%s %s", type.toString(), parameters);
        } else {
            return String.format("%s %s :%s", type.toString(), parameters, payload);
        }
    }
}

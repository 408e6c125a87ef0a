package app.text;

/** Helper that ProtocolStateMachine constructs and does not keep; no caller uses a member of it. */
public class ParserSupport {
}

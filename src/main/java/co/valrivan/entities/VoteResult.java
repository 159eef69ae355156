package co.valrivan.entities;

/**
 * The server's answer to a vote. The app only needs to know that the vote succeeded, so it reads
 * no fields.
 */
public class VoteResult {
}

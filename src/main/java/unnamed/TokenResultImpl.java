/*
 * Immutable token result holding the token, its expiration timestamp and a response code. It is
 * created only through the nested builder or toBuilder(). build() requires only the timestamp, so
 * the token and response code may be null. equals and hashCode both cover all three fields and
 * handle nulls.
 */
package unnamed;

import com.google.firebase.installations.remote.TokenResult;

final class TokenResultImpl extends TokenResult {

  private final String token;
  private final long tokenExpirationTimestamp;

  private final ResponseCode responseCode;

  static final class TokenResultImplBuilder extends TokenResult.Builder {

    private String token;
    /**
     * A boxed Long, so that null means the timestamp was never set; build() checks this.
     */
    private Long tokenExpirationTimestamp;
    private ResponseCode responseCode;

    @Override
    public TokenResult.Builder setTokenExpirationTimestamp(long tokenExpirationTimestamp) {
      this.tokenExpirationTimestamp = tokenExpirationTimestamp;
      return this;
    }

    @Override
    public TokenResult.Builder setToken(String token) {
      this.token = token;
      return this;
    }

    @Override
    public TokenResult.Builder setResponseCode(ResponseCode responseCode) {
      this.responseCode = responseCode;
      return this;
    }

    @Override
    public TokenResult build() {
      String missing = "";
      if (tokenExpirationTimestamp == null) {
        missing += " tokenExpirationTimestamp";
      }
      // Lists each missing property after the colon, as in "Missing required properties:
      // tokenExpirationTimestamp".
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new TokenResultImpl(
          token,
          tokenExpirationTimestamp,
          responseCode);
    }
  }

  private TokenResultImpl(
      String token,
      long tokenExpirationTimestamp,
      ResponseCode responseCode) {
    this.token = token;
    this.tokenExpirationTimestamp = tokenExpirationTimestamp;
    this.responseCode = responseCode;
  }

  @Override
  public TokenResult.ResponseCode getResponseCode() {
    return responseCode;
  }

  @Override
  public String getToken() {
    return token;
  }

  @Override
  public long getTokenExpirationTimestamp() {
    return tokenExpirationTimestamp;
  }

  @Override
  public TokenResult.Builder toBuilder() {
    // Copies all three fields into a fresh builder, so a changed copy can be built without
    // touching this instance.
    return new TokenResultImplBuilder()
        .setToken(token)
        .setTokenExpirationTimestamp(tokenExpirationTimestamp)
        .setResponseCode(responseCode);
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Compares through the getters, so any TokenResult implementation with equal values counts as
    // equal.
    if (o instanceof TokenResult) {
      TokenResult that = (TokenResult) o;
      return ((this.token == null) ? (that.getToken() == null) : this.token.equals(that.getToken()))
          && this.tokenExpirationTimestamp == that.getTokenExpirationTimestamp()
          && ((this.responseCode == null)
          ? (that.getResponseCode() == null)
          : this.responseCode.equals(that.getResponseCode()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    // Each field is mixed in by multiplying by 1000003 and xoring its hash, so field order affects
    // the result.
    h *= 1000003;
    h ^= (token == null) ? 0 : token.hashCode();
    h *= 1000003;
    // Folds the long into an int by xoring its upper and lower 32 bits: 0x100000002 gives 1 ^ 2 =
    // 3.
    h ^= (int) ((tokenExpirationTimestamp >>> 32) ^ tokenExpirationTimestamp);
    h *= 1000003;
    h ^= (responseCode == null) ? 0 : responseCode.hashCode();
    return h;
  }

  @Override
  public String toString() {
    return "TokenResult{"
        + "token=" + token
        + ", tokenExpirationTimestamp=" + tokenExpirationTimestamp
        + ", responseCode=" + responseCode
        + "}";
  }
}

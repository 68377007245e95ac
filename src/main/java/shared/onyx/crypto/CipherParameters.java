package shared.onyx.crypto;

/**
 * all parameter classes implement this.
 */
public interface CipherParameters
{
}

/*
 * Empty payload for APIs that carry no data; it serializes as {}.
 */
package garrato.core;

public class VoidHolder
{
}

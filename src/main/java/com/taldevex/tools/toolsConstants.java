package com.taldevex.tools;

/**+
 * The interface that the tools implement. No constant is read from it.
 *
 */
public interface toolsConstants
{
}

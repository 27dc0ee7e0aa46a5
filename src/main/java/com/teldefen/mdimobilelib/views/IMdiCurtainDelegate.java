/*
 * Callback that MdiCurtain invokes when a touch on it ends.
 */
package com.teldefen.mdimobilelib.views;

public interface IMdiCurtainDelegate
{
    void onClick(MdiCurtain curtain);
}

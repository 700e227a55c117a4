package com.dalteria.myreader.func.adskip;

/**
 * The ad-skip accessibility service the start menu's "skipads" entry starts and checks; it skips
 * splash ads the same way AutoClickADSkipService does (and honours the "tryDisable" action).
 */
public class AccessService extends AutoClickADSkipService {
}

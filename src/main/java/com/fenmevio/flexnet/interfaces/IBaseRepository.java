package com.fenmevio.flexnet.interfaces;

/**
 * Marks the repositories that talk to the portal server's web services.
 */
public interface IBaseRepository {
}

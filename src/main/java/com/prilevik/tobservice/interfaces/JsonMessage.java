package com.prilevik.tobservice.interfaces;

/**
 * A message entity that a bundle carries as JSON.
 */
public interface JsonMessage {
}

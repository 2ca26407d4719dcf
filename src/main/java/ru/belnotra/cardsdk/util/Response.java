/*
 * Empty Streaming message tagged with the RESPONSE class id and version 1; write and read move no
 * bytes, and the valid flag is never serialized.
 */
package ru.belnotra.cardsdk.util;

import java.io.IOException;

public class Response implements Streaming {
  
  public static final byte serialVersionUID = 1;
  
  public transient boolean valid;

  @Override
  public byte getClassId() {
    return ClassIds.RESPONSE;
  }

  @Override
  public byte getClassVersion() {
    return serialVersionUID;
  }

  @Override
  public void write(ArgsOutputStream aos) throws IOException {
  }

  @Override
  public void read(ArgsInputStream ais) throws IOException {
  }
  
}

package com.orange.iaes.example;

/**
 * The event the example publishes and consumes, and the request and answer of its RPC endpoint.
 */
public class Greeting {

  private String text;

  public Greeting() {
  }

  public Greeting(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }
}

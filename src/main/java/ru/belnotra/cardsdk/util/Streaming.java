package ru.belnotra.cardsdk.util;

import java.io.IOException;

/**
 * Objects are tagged by class id and version; read must consume fields in the same order and types
 * that write produced them for that version.
 */
public interface Streaming {
  
  /** Получить идентификатор класса, указатель серелизации для различных объектов */
  public byte getClassId();
  
  /** 
   * Получить версия класса,  указатель серелизации объекта. Увеличив 
   * вернуть старую версию можно добейтся обратной совместимости разных версий объекта.
   */
  public byte getClassVersion();
  
  /** 
   * Записать Объект в поток ArgsOutputStream. Для обеспечения обратной 
   * совместимости, при изменении структуры исходного объекта, 
   * нужно указать соответствующий обработчик в методе
   * <b>void write(ArgsOutputSteram aos)</b> этого объекта.
   * 
   * @param aos поток для записи объекта
   * @throws IOException при сбое потока вывода данных
   */
  public void write(ArgsOutputStream aos) throws IOException;
  
  /** 
   * Восстановить Объект из потока ArgsInputStream.
   *  Для обеспечения обратной совместимости, при изменении структуры 
   *  исходного объекта, нужно указать соответствующий 
   *  обработчик в методе <b>void read(ArgsInputSteram ais)</b> этого объекта.
   * 
   * @param ais поток для чтения объекта
   * @throws IOException при сбое потока ввода данных
   */
  public void read(ArgsInputStream ais)  throws IOException;
  
}

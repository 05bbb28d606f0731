package sos.awt;

import java.awt.Graphics;

/**
 * Onsnem用自作キャンバス。 <br><br>
 * オフスクリーンバッファーを公開し、<br>
 * コンポーネントのサイズに変化があれば、オフスクリーンバッファーを<br>
 * 再作成する<br><br>
 * 
 */
public interface SosCanvas {
    /**
     * オフグラフィクスの提供
     *
     * @return 描画のためのGraphicsオブジェクト
     *
     * @throws InterruptedException
     */
    public Graphics getOffGraphics() throws InterruptedException;
}

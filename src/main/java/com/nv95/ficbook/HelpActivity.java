/*
 * Shows one help card, picked by the int extra key, with its title and HTML text taken from two
 * parallel arrays, and closes when the card is tapped.
 */
package com.nv95.ficbook;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/**
 * Контекстная справка поверх экрана. Открывается из FbHelper.showContextHelp с int-экстрой "key"
 * (1 - главный экран, 2 - каталог, 3 - мои работы) и "flag"; закрывается по касанию.
 */
public class HelpActivity extends Activity {

	/**
	 * titles and texts are indexed together by key and must keep the same length; index 0 is the
	 * general hint and serves as the fallback.
	 */
	static final String[] titles = {
		"Подсказка",
		"Главный экран",
		"Каталог",
		"Мои работы"
	};

	static final String[] texts = {
		"Нажмите на элемент списка, чтобы открыть его. Долгое нажатие показывает дополнительные действия, "
			+ "а остальные возможности экрана собраны в меню.",
		"В боковом меню - разделы: <b>новости</b>, <b>обновления</b> избранного, <b>любимые авторы</b>, "
			+ "<b>сборники</b>, <b>личные сообщения</b>, <b>отзывы</b> к вашим работам и <b>подписки</b> на отзывы.<br/><br/>"
			+ "Потяните список вниз, чтобы обновить его. Долгое нажатие на сборник, сообщение или подписку "
			+ "открывает действия с ним.<br/><br/>"
			+ "В меню - поиск, профиль, заявки, сохранённые работы, управление своими работами и настройки.",
		"Вкладки <b>Категории</b>, <b>Жанры</b> и <b>Авторы</b> переключаются касанием или листанием.<br/><br/>"
			+ "Выберите категорию, чтобы увидеть её фэндомы, или жанр, чтобы увидеть работы этого жанра. "
			+ "Долгое нажатие на жанр показывает его описание. На вкладке авторов введите начало ника.<br/><br/>"
			+ "В меню - расширенный поиск, поиск по названию, случайный фанфик, популярные работы, "
			+ "поиск заявок и сохранённые работы.",
		"Переключайте списки <b>своих работ</b>, <b>соавторства</b> и <b>бета-работ</b> в заголовке.<br/><br/>"
			+ "Нажмите на работу, чтобы раскрыть список её частей. Нажатие на часть позволяет прочитать, "
			+ "отредактировать или удалить её. Долгое нажатие на работу - чтение, новая часть, отзывы, сборники, "
			+ "статистика и удаление.<br/><br/>"
			+ "В меню - поиск по списку, обновление, новая работа и заявки на бету."
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_help);
		int key = getIntent().getIntExtra("key", 0);
		// A missing extra gives 0, and any key outside 0..3, for example 7 or -1, also falls back
		// to the general hint instead of going out of bounds.
		if (key < 0 || key >= texts.length) {
			key = 0;
		}
		((TextView) findViewById(R.id.help_title)).setText(titles[key]);
		((TextView) findViewById(R.id.help_text)).setText(Html.fromHtml(texts[key]));
		findViewById(R.id.help_root).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void finish() {
		super.finish();
		// Runs for a tap and for Back alike: the card fades out, and the screen below appears
		// without an animation of its own.
		overridePendingTransition(0, android.R.anim.fade_out);
	}
}

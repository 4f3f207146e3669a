/*
 * Builds a registration form with RiverPane's chained add, tab, br and p calls, and gives each
 * input an id through id(). The Save, Load and Reset buttons pass maps between the form and
 * FXBinder: Save stores the map returned by FXBinder.getMap(pane), Load hands that map back to
 * FXBinder.syncUI, and Reset hands back the map captured when the window first opened.
 */
package mellera.demo;

import mellera.scene.control.Controls;
import mellera.scene.layout.RiverPane;
import mellera.util.FXBinder;

import java.util.HashMap;
import java.util.Map;

import javafx.application.Application;
import javafx.geometry.HPos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Spinner;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

public class RiverPanePlay extends Application {

	/**
	 * toString turns the constant name into a display name, for example MALE becomes "Male", and
	 * the gender combo box shows that text.
	 */
	public static enum Gender {
		MALE, FEMALE;
		@Override public String toString() {
			return name().substring(0, 1) + name().substring(1).toLowerCase();
		}		
	}

	/**
	 * state starts empty and is replaced on each Save; initialState is set once, after the window
	 * is shown, and is the map Reset restores.
	 */
	private Map<String, Object> state = new HashMap<>();
	private Map<String, Object> initialState;
	
	@Override
	public void start(Stage primaryStage) {
        
		BorderPane root = new BorderPane();

		RiverPane pane = new RiverPane();
		pane.setPadding(10);
		
		Button resetButton = new Button("Reset");
		resetButton.setOnAction(event -> {
			System.out.println("Resetting state " + initialState);
			FXBinder.syncUI(initialState, pane);
		});
		Button saveButton = new Button("Save state");
		saveButton.setOnAction(event -> {
			state = FXBinder.getMap(pane);
			System.out.println("State is " + state);
		});
		
		Button loadButton = new Button("Load state");
		loadButton.setOnAction(event -> {
			System.out.println("Loading state " + state);
			FXBinder.syncUI(state, pane);
		});
		
		// Column 0 holds the field labels, so right-aligning it puts each label next to its input.
		pane.col(0).setHalignment(HPos.RIGHT);
		// This row has no tab(), so its single cell spans every column of the form.
		pane.add(Controls.hyperlink("http://www.riverpane-demo.example", "Example AB"), HPos.RIGHT).br();
		// p() ends the title row and leaves an empty row below it.
		pane.add("Registration form", HPos.CENTER).p();

		pane.add("Name").tab().add(Controls.textField("John Doe"), RiverPane.Fill.H).id("name").br();
		pane.add("Car make").tab().add(Controls.comboBox("Volvo", "Saab", "Ford"), RiverPane.Fill.H).id("make").br();
		pane.add("Gender").tab().add(Controls.comboBox(Gender.values())).id("gender").br();
		// The spinner runs from 1 to 120 and starts at 20. The "years" label shares its cell, so
		// both go into one HBox.
		pane.add("Age").tab().add(new Spinner<>(1, 120, 20)).id("age").add("years").br();
		pane.add("Single").tab().add(Controls.checkBox()).id("single").br();
		pane.add("Comment").tab().add(Controls.textArea("Write someting long here..."), RiverPane.Fill.BOTH).id("comment").p();
		
		// All three buttons share one cell in the last row, so they sit in one centered HBox that
		// spans the grid.
		pane.add(saveButton, HPos.CENTER).add(loadButton).add(resetButton);
		
		root.setCenter(pane);
		
        Scene scene = new Scene(root, 600, 450);
        
        primaryStage.setTitle("Demo of RiverPane and FXBinder");
        primaryStage.setScene(scene);
        primaryStage.show();
        
        // Captured after show() so it reflects the form's starting values.
        initialState = FXBinder.getMap(pane);
        
    }

	public static void main(String[] args) {
		launch(args);
	}
	
}
